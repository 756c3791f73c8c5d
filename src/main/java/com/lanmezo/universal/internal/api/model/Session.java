package com.lanmezo.universal.internal.api.model;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.lanmezo.universal.util.Util;

/**
 * The session data sent after each sign-in: facts about the device and the host application.
 */
public class Session {

    public static class Request {

        @SerializedName("session")
        final Data data;

        public Request(@NonNull Context context) {
            this.data = new Data(context);
        }

        static class Data {

            @SerializedName("os")
            final String os = "android";

            @SerializedName("os_version")
            final String osVersion = Build.VERSION.RELEASE;

            @SerializedName("manufacturer")
            final String manufacturer = Build.MANUFACTURER;

            @SerializedName("model")
            final String model = Build.MODEL;

            @SerializedName("application")
            final String application;

            @SerializedName("application_version")
            final String applicationVersion;

            Data(Context context) {
                application = context.getPackageName();
                applicationVersion = Util.getApplicationVersionName(context);
            }
        }
    }
}
