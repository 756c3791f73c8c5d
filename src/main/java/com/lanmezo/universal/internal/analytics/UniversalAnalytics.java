package com.lanmezo.universal.internal.analytics;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Entry point of the analytics functions, reached through Universal.analytics().
 */
public class UniversalAnalytics {
    private final Context context;

    public UniversalAnalytics(@NonNull Context context) {
        // Holds the application context, so the object never keeps an activity alive.
        this.context = context.getApplicationContext();
    }
}
