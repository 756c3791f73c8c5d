/*
 * Holds the JSON shapes of the invite request and response; Gson uses the SerializedName values as
 * keys, so the request is sent as {"mobileInvite": {"usecase", "suffix", "login", "reference"}}
 * and the URL is read from the same wrapper key in the answer.
 */
package com.lanmezo.universal.internal.agent.model;

import com.google.gson.annotations.SerializedName;

/**
 * Creates a guest invite on the server, which answers with the invite's URL.
 */
public class MobileInvite {

    public static class Request {

        public Request(Data data) {
            this.data = data;
        }

        @SerializedName("mobileInvite")
        final Data data;

        public static class Data {

            public Data(int usecaseId, String suffix, String login, String reference) {
                this.usecaseId = usecaseId;
                this.suffix = suffix;
                this.login = login;
                this.reference = reference;
            }

            /**
             * The Java name usecaseId is sent under the key "usecase".
             */
            @SerializedName("usecase")
            final int usecaseId;

            @SerializedName("suffix")
            final String suffix;

            @SerializedName("login")
            final String login;

            @SerializedName("reference")
            final String reference;
        }
    }

    public static class Response {

        /**
         * Non-final and left null when the key is absent, which url() guards against.
         */
        @SerializedName("mobileInvite")
        Data data;

        /**
         * Null when the body had no "mobileInvite" object.
         */
        public String url() {
            return data != null ? data.url : null;
        }

        static class Data {
            @SerializedName("url")
            String url;
        }
    }
}
