/*
 * Request and response bodies for creating and updating a recording. Both request kinds wrap a
 * Data object under "recording" whose statusCode comes from Status. Create sends CREATING along
 * with use-case, product, case, reference and realtime fields, while Update sends only the code of
 * the given status. Response reads back the recording id.
 */
package com.lanmezo.universal.internal.agent.model;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class Recording {

    /**
     * Each constant carries the numeric code sent as statusCode; the code goes on the wire, not
     * the enum name.
     */
    public enum Status {
        CREATING(0),
        STARTED(10),
        STOPPED(20);

        Status(int value) {
            this.value = value;
        }

        private final int value;
    }

    public abstract static class Request {

        protected Request(Data data) {
            this.data = data;
        }

        @SerializedName("recording")
        final Data data;

        public abstract static class Data {
            protected Data(int statusCode) {
                this.statusCode = statusCode;
            }

            @SerializedName("statusCode")
            final int statusCode;
        }

        public static class Create extends Request {

            /**
             * product is a boxed Integer so it may be null. With Gson's default settings, null
             * fields are left out of the JSON.
             */
            public Create(int usecaseId, Integer product, String caseId, String reference, String realtime) {
                super(new Data(usecaseId, product, caseId, reference, realtime));
            }

            public static class Data extends Request.Data {
                public Data(int usecaseId, Integer product, String caseId, String reference, String realtime) {
                    super(Status.CREATING.value);
                    this.usecaseId = usecaseId;
                    this.product = product;
                    this.caseId = caseId;
                    this.reference = reference;
                    // Lowercases with Locale.US so the result does not depend on the device
                    // language: "TRUE" becomes "true", and null stays null.
                    this.realtime = realtime != null ? realtime.toLowerCase(Locale.US) : null;
                }

                @SerializedName("usecase")
                final int usecaseId;

                @SerializedName("product")
                final Integer product;

                @SerializedName("case")
                final String caseId;

                @SerializedName("reference")
                final String reference;

                @SerializedName("realtime")
                final String realtime;
            }
        }

        public static class Update extends Request {

            public Update(Status status) {
                super(new Data(status));
            }

            public static class Data extends Request.Data {
                public Data(Status status) {
                    super(status.value);
                }
            }
        }
    }

    public static class Response {

        @SerializedName("recording")
        final Data data;

        public Response(String recordingId) {
            this.data = new Data(recordingId);
        }

        public String id() {
            return data.id;
        }

        public static class Data {
            public Data(String recordingId) {
                this.id = recordingId;
            }

            @SerializedName("id")
            final String id;
        }

    }
}
