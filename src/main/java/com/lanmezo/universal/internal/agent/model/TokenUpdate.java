/*
 * Request body for a token update: Gson writes the single token nested as {"uappToken": {"token":
 * ...}}. The fields are final, so a request cannot change after it is built.
 */
package com.lanmezo.universal.internal.agent.model;

import com.google.gson.annotations.SerializedName;

public class TokenUpdate {

    public static class Request {

        public Request(String token) {
            this.data = new Data(token);
        }

        @SerializedName("uappToken")
        final Data data;

        public static class Data {

            public Data(String token) {
                this.token = token;
            }

            @SerializedName("token")
            final String token;
        }
    }
}
