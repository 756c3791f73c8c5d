/*
 * Static helpers for the payloads of two data-channel commands. Chat messages travel as a JSON
 * object with "msg" and "from" fields. Locations travel as "lat:lng|date|accuracy" text, of which
 * only the two coordinates are read back.
 */
package com.lanmezo.universal.internal.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanmezo.universal.internal.messaging.Message;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class DataChannelParser {

    private DataChannelParser() {
    }

    public static final class Messaging {

        @Nullable
        public static Message.Incoming parse(@Nullable String content) {
            Message.Incoming result = null;
            try {
                JSONObject json = new JSONObject(content);
                String message = json.getString("msg");
                String uid = json.optString("from");
                result = Message.Incoming.newIncomingMessage().content(message).uid(uid).build();
            } catch (JSONException exception) {
                // Malformed payload: return null
            }
            return result;
        }

        @Nullable
        public static String format(@NonNull Message.Outgoing message) {
            String result = null;
            try {
                JSONObject json = new JSONObject();
                json.put("msg", message.content());
                json.put("from", message.uid());
                result = json.toString();
            } catch (Exception exception) {
                // Formatting failed: return null
            }
            return result;
        }

    }

    public static final class Location {

        /**
         * For example, format(48.8566, 2.3522, "d", 10) produces "48.856600:2.352200|d|10".
         */
        public static final String FORMAT = "%.6f:%.6f|%s|%d";

        public final double lat;
        public final double lng;

        public Location(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        @Nullable
        public static Location parse(@Nullable String rawGeolocation) {
            DataChannelParser.Location result = null;
            String[] split;
            String geolocation;
            if (!TextUtils.isEmpty(rawGeolocation)) {
                split = rawGeolocation.split("\\|");
                if (split.length > 0) {
                    geolocation = split[0];
                    split = geolocation.split(":");
                    if (split.length >= 2) {
                        try {
                            result = new Location(Double.parseDouble(split[0]), Double.parseDouble(split[1]));
                        } catch (Exception exception) {
                            result = null;
                        }
                    }
                }
            }
            return result;
        }

        @Nullable
        public static Location format(@Nullable String string) {
            Location result = null;
            String[] split;
            String geolocation;
            if (!TextUtils.isEmpty(string)) {
                split = string.split("\\|");
                if (split.length > 0) {
                    geolocation = split[0];
                    split = geolocation.split(":");
                    if (split.length >= 2) {
                        try {
                            result = new Location(Double.parseDouble(split[0]), Double.parseDouble(split[1]));
                        } catch (Exception exception) {
                            result = null;
                        }
                    }
                }
            }
            return result;
        }

        public static String format(double lat, double lng, String date, int accuracy) {
            // Locale.US forces a dot as the decimal separator, which Double.parseDouble in parse
            // expects.
            return String.format(Locale.US, FORMAT, lat, lng, date, accuracy);
        }

    }

}
