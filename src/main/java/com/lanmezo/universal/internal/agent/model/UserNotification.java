/*
 * Request and response shapes for sending a user notification by email, SMS or push. A caller
 * builds each Message through Message.create, which picks a subclass from the mode. It then puts
 * the messages into Data with a mode, a use-case id and Parameters, and sends a Request that nests
 * Data under "notification". An SMS recipient not in international form gets a country code from
 * the SIM or, failing that, from the default locale. Response mirrors the server reply, adding
 * fields such as status and error to each message.
 */
package com.lanmezo.universal.internal.agent.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.google.gson.annotations.SerializedName;
import com.lanmezo.universal.util.Trace;

import java.util.Locale;

public class UserNotification {

    public static class Request {

        public Request(Data data) {
            this.data = data;
        }

        @SerializedName("notification")
        Data data;

        public static abstract class Message {

            public Message(String media, String to) {
                this.media = media;
                this.to = to;
            }

            /**
             * Unknown modes return null. A null mode throws NullPointerException, because a string
             * switch calls hashCode on its value. The context is used only on the SMS branch.
             */
            public static Message create(@NonNull Context context, String mode, String to) {
                switch (mode) {
                    case "email":
                        return new EmailMessage(to);
                    case "sms":
                        return SmsMessage.create(context, to);
                    case "notification":
                        return new NotificationMessage(to);
                }
                return null;
            }

            @SerializedName("media")
            String media;

            @SerializedName("to")
            String to;
        }

        public static abstract class SmsMessage extends Message {
            public SmsMessage(String to) {
                super("sms", to);
            }

            /**
             * to must not be null, since startsWith is called on it before any other check.
             */
            public static SmsMessage create(@NonNull Context context, String to) {
                // International number starts with Plus notation or 00 notation.
                if (to.startsWith("+") || to.startsWith("00")) {
                    return new InternationalSmsMessage(to);
                } else {
                    // Only local numbers get a country code. For example, "0611" with no ready SIM
                    // on an fr_FR default locale yields "fr".
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    String countryCode;
                    // When the SIM is ready, its ISO country takes precedence over the device
                    // locale.
                    if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                        countryCode = telephonyManager.getSimCountryIso().toLowerCase(Locale.getDefault());
                        Trace.i("Using country code from SIM: " + countryCode);
                    } else {
                        final Locale locale = Locale.getDefault();
                        countryCode = locale.getCountry().toLowerCase(locale);
                        Trace.i("Using country code from default locale: " + countryCode);
                    }
                    return new LocalSmsMessage(to, countryCode);
                }
            }

            public static class LocalSmsMessage extends SmsMessage {
                public LocalSmsMessage(String to, String countryCode) {
                    super(to);
                    this.countryCode = countryCode;
                }

                /**
                 * Sent as country_code; the international subclass has no such field.
                 */
                @SerializedName("country_code")
                String countryCode;
            }

            public static class InternationalSmsMessage extends SmsMessage {
                public InternationalSmsMessage(String to) {
                    super(to);
                }
            }
        }

        public static class NotificationMessage extends Message {
            public NotificationMessage(String to) {
                super("notification", to);
            }
        }

        public static class EmailMessage extends Message {
            public EmailMessage(String to) {
                super("email", to);
            }
        }

        public static class Data {
            public Data(String mode, int usecase, Parameters parameters, Message[] messages) {
                this.mode = mode;
                this.usecase = usecase;
                this.urlParameters = parameters;
                this.messages = messages;
            }

            @SerializedName("mode")
            final String mode;

            @SerializedName("usecase")
            final int usecase;

            @SerializedName("url_parameters")
            final Parameters urlParameters;

            @SerializedName("messages")
            final Message[] messages;
        }

        public static abstract class Parameters {

            /**
             * Sends the peer id unchanged as calleeid, with the role fixed to guest.
             */
            public static class NotifyAgent extends Parameters {
                @SerializedName("role")
                String role = "guest";

                @SerializedName("calleeid")
                String calleeid;

                public NotifyAgent(String peerId) {
                    this.calleeid = peerId;
                }
            }

            public static class InviteGuest extends Parameters {
                /**
                 * The authentication hash is sent as suffix, the PIN as uid and the reference as
                 * displayname.
                 */
                public InviteGuest(String authenticationHash, String pin, String reference) {
                    this.suffix = authenticationHash;
                    this.uid = pin;
                    this.reference = reference;
                }

                @SerializedName("role")
                String role = "guest";

                @SerializedName("suffix")
                String suffix;

                @SerializedName("uid")
                String uid;

                @SerializedName("displayname")
                String reference;
            }
        }
    }

    public static class Response {

        @SerializedName("notification")
        Data data;

        /**
         * Mirrors the request with ids set by the server. Each message also carries from,
         * callback, status, error and body as the server fills them in.
         */
        public static class Data {

            @SerializedName("id")
            long id;

            @SerializedName("mode")
            String mode;

            @SerializedName("messages")
            Message[] messages;

            public static class Message {

                @SerializedName("id")
                long id;

                @SerializedName("media")
                String media;

                @SerializedName("to")
                String to;

                @SerializedName("from")
                String from;

                @SerializedName("callback")
                String callback;

                @SerializedName("status")
                String status;

                @SerializedName("error")
                String error;

                @SerializedName("body")
                String body;
            }
        }
    }

}
