/*
 * Gson request and response shapes for an external notification call. Request nests a Data object
 * under "notification" holding the use-case hash, mode, case id, URL parameters and an array of
 * messages. Response has no fields.
 */
package com.lanmezo.universal.internal.agent.model;

import com.google.gson.annotations.SerializedName;

public class ExternalNotification {

    public static class Response {}

    public static class Request {
        /**
         * The usecase argument is sent as the hash field and reference as case_id, while id always
         * goes out as 0.
         */
        public Request(String usecase, String mode, String reference, Parameters parameters, Message[] messages) {
            data = new Data(usecase, mode, reference, parameters, messages);
        }

        @SerializedName("notification")
        Data data;

        public static class Data {
            @SerializedName("id")
            int id = 0;

            @SerializedName("hash")
            String hash;

            @SerializedName("mode")
            String mode;

            @SerializedName("case_id")
            String caseId;

            @SerializedName("url_parameters")
            Parameters parameters;

            @SerializedName("messages")
            Message[] messages;

            public Data(String usecase, String mode, String reference, Parameters parameters, Message[] messages) {
                this.hash = usecase;
                this.mode = mode;
                this.caseId = reference;
                this.parameters = parameters;
                this.messages = messages;
            }
        }

        public static class Parameters {
            public Parameters(String peerId, String authenticationHash) {
                // Joins both values with leading underscores: peerId "p1" and hash "h1" give
                // "_p1_h1". The role is always sent as "host".
                calleeid = "_" + peerId + "_" + authenticationHash;
            }

            @SerializedName("role")
            String role = "host";

            @SerializedName("calleeid")
            String calleeid;
        }

        /**
         * Each subclass fixes the media string ("sms" or "notification"), so only the recipient
         * and the default id of 0 go with it.
         */
        public static abstract class Message {


            public Message(String media, String to) {
                this.media = media;
                this.to = to;
            }
            @SerializedName("id")
            int id = 0;

            @SerializedName("media")
            String media;

            @SerializedName("to")
            String to;
        }

        public static class SmsMessage extends Message {
            public SmsMessage(String to) {
                super("sms", to);
            }
        }

        public static class NotificationMessage extends Message {
            public NotificationMessage(String to) {
                super("notification", to);
            }
        }
    }

}
