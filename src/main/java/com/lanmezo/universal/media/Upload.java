/*
 * Builds the JSON body for a picture upload. Request holds one Data object, which Gson writes
 * under the "uploadPicture" key. Data's constructor turns a Metadata into fields ready to send: a
 * formatted timestamp, an HH:MM:SS duration, a lowercase origin word, and null coordinates where
 * the value is zero. Response declares no fields, so nothing from the reply body is mapped into
 * it.
 */
package com.lanmezo.universal.media;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

class Upload {

    /**
     * Request object for upload media
     */
    public static class Request {

        /**
         * Gson writes this field under "uploadPicture", so the body has the shape
         * {"uploadPicture": {...}}.
         */
        @SerializedName("uploadPicture")
        final Data data;

        /**
         * Constructor
         *
         * @param metadata metadata used for the upload
         * @param base64   base64 encoded string of the media
         */
        public Request(@NonNull Metadata metadata, @NonNull String base64) {
            this.data = new Data(metadata, base64);
        }

        @Override
        public String toString() {
            // Delegates to Data.toString, which leaves out the base64 content, so logging a
            // request does not print the media payload.
            return "Request{" +
                    "data=" + data +
                    '}';
        }

        /** Data wrapper containing meta data and content */
        public static class Data {

            @SerializedName("usecase")
            final int usecaseId;

            @SerializedName("content")
            final String content;

            /**
             * Sent as "call_duration" in the form HH:MM:SS, produced from the metadata's
             * millisecond timecode by elapsedTime.
             */
            @SerializedName("call_duration")
            final String timecode;

            @SerializedName("reference")
            final String reference;

            @SerializedName("case_id")
            final String caseReportId;

            @SerializedName("origin")
            final String origin;

            /**
             * Boxed Double so that a zero coordinate can be carried as null instead of 0.
             */
            @SerializedName("latitude")
            final Double lat;

            @SerializedName("longitude")
            final Double lng;

            @SerializedName("timestamp")
            final String timestamp;

            private static final String BASE64_ANDROID = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAMAAAAoLQ9TAAAACVBMVEWkxjn///+qykWo8KzNAAAAM0lEQVQYlWNgBAIGRkY4BWEzMDEAAbIomA9XwQAHuARQAFgvQgUSSYkAke4AMZH9glcAAER6AHsbcXoqAAAAAElFTkSuQmCC";

            /**
             * Locale.US keeps the digits ASCII whatever the device locale is; the time zone is the
             * formatter's default zone.
             */
            @SuppressWarnings("HardCodedStringLiteral")
            private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            /**
             * Each part is padded to at least two digits. Hours are not wrapped at 24, so a value
             * of 100 hours prints as "100:00:00".
             */
            private static final String ELAPSED_TIME_FORMAT = "%02d:%02d:%02d";

            /**
             * Constructor for data wrapper
             *
             * @param metadata metadata used for the upload
             * @param base64   base64 encoded string of the media
             */
            public Data(@NonNull Metadata metadata, @NonNull String base64) {
                // metadata.timestamp is read as epoch milliseconds.
                final Date date = new Date(metadata.timestamp);
                this.usecaseId = metadata.usecaseId;
                this.content = base64;
                this.timecode = elapsedTime(metadata.timecode);
                this.reference = metadata.reference;
                this.caseReportId = metadata.caseReportId;
                this.origin = parseOrigin(metadata.origin);
                // A latitude or longitude of exactly 0 is treated as "no location" and sent as
                // null, so a genuine 0.0 coordinate is also sent as null.
                this.lat = metadata.lat != 0 ? metadata.lat : null;
                this.lng = metadata.lng != 0 ? metadata.lng : null;
                this.timestamp = DATE_FORMAT.format(date);
            }

            /**
             * Takes whole hours off first, then whole minutes from the rest, then seconds. For
             * example, 3,725,000 ms gives hour 1, leaving 125,000 ms; that gives minute 2, leaving
             * 5,000 ms; that gives second 5, so the result is "01:02:05". Leftover milliseconds
             * are dropped.
             */
            static String elapsedTime(long elapsedTimeMillis) {
                long hour = TimeUnit.MILLISECONDS.toHours(elapsedTimeMillis);
                long minute = TimeUnit.MILLISECONDS.toMinutes(elapsedTimeMillis - TimeUnit.HOURS.toMillis(hour));
                long second = TimeUnit.MILLISECONDS.toSeconds(elapsedTimeMillis - TimeUnit.HOURS.toMillis(hour) - TimeUnit.MINUTES.toMillis(minute));
                return String.format(Locale.US, ELAPSED_TIME_FORMAT, hour, minute, second);
            }

            @SuppressWarnings("HardCodedStringLiteral")
            static String parseOrigin(Metadata.Origin origin) {
                // Switching on a null enum throws NullPointerException, so null is mapped to
                // UNKNOWN first.
                origin = origin == null ? Metadata.Origin.UNKNOWN : origin;
                final String output;
                switch (origin) {
                    case CAMERA:
                        output = "camera";
                        break;
                    case PHOTO:
                        output = "photo";
                        break;
                    case VIDEO:
                        output = "video";
                        break;
                    case PICTURE:
                        output = "picture";
                        break;
                    case URL:
                        output = "url";
                        break;
                    // UNKNOWN, and any constant not listed above, are sent as an empty string.
                    case UNKNOWN:
                    default:
                        output = "";
                        break;
                }
                return output;
            }

            @Override
            public String toString() {
                // The base64 content field is left out here, so even BODY-level request logging
                // stays short.
                return "Data{" +
                        "usecaseId=" + usecaseId +
                        ", origin='" + origin + '\'' +
                        ", caseReportId='" + caseReportId + '\'' +
                        ", reference='" + reference + '\'' +
                        ", lat=" + lat +
                        ", lng=" + lng +
                        ", timestamp='" + timestamp + '\'' +
                        ", timecode='" + timecode + '\'' +
                        '}';
            }
        }

    }

    /**
     * Response object for upload media
     */
    public static class Response {
    }

}
