/*
 * Bodies for the register call. Request nests the token, PIN and a notification block under
 * "register". That block names the platform as android and carries the SDK level as text plus the
 * push token. Response returns a login and password pair.
 */
package com.lanmezo.universal.internal.agent.model;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

public class Register {

    public static class Request {

        public Request(String token, String pin, String pushNotificationToken) {
            data = new Data(token, pin, pushNotificationToken);
        }

        @SerializedName("register")
        Data data;

        @Override
        public String toString() {
            return "Request{" +
                    "data=" + data +
                    '}';
        }

        public static class Data {

            Data(String token, String pin, String pushNotificationToken) {
                this.token = token;
                this.pin = pin;
                // Wraps the push token here, so callers pass only the raw token string.
                this.notification = new Notification(pushNotificationToken);
            }

            @SerializedName("token")
            String token;

            @SerializedName("pin")
            String pin;

            @SerializedName("notification")
            Notification notification;

            @Override
            public String toString() {
                return "Data{" +
                        "token='" + token + '\'' +
                        ", pin='" + pin + '\'' +
                        ", notification=" + notification +
                        '}';
            }

            public static class Notification {
                public Notification(String fcm) {
                    this.os = "android";
                    // SDK_INT is sent as text, so level 28 becomes "28".
                    this.version = String.valueOf(Build.VERSION.SDK_INT);
                    this.fcm = fcm;
                }

                @SerializedName("os")
                final String os;

                @SerializedName("version")
                final String version;

                /**
                 * Serialized as "token" inside the notification object, apart from the outer
                 * register token field.
                 */
                @SerializedName("token")
                final String fcm;

                @Override
                public String toString() {
                    return "Notification{" +
                            "os='" + os + '\'' +
                            ", version='" + version + '\'' +
                            ", fcm='" + fcm + '\'' +
                            '}';
                }
            }
        }
    }

    public static class Response {

        /**
         * Both fields are public and non-final, so callers read the returned credentials directly.
         */
        @SerializedName("login")
        public String login;

        @SerializedName("password")
        public String password;

        public Response(String login, String password) {
            this.login = login;
            this.password = password;
        }

        @Override
        public String toString() {
            return "Response{" +
                    "login='" + login + '\'' +
                    ", password='" + password + '\'' +
                    '}';
        }
    }
}
