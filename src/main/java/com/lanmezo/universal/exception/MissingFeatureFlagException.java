package com.lanmezo.universal.exception;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanmezo.universal.model.Feature;

/**
 * Thrown when an API is used while the feature flag it needs is disabled.
 */
public class MissingFeatureFlagException extends IllegalStateException {

    public MissingFeatureFlagException(@NonNull String message) {
        super(message);
    }

    /**
     * Throws rather than returning a flag; call it before the feature is used, the message comes
     * from the feature.
     */
    public static void ensureFeatureIsEnabled(@NonNull Feature feature, @NonNull Context context) {
        if (!feature.isEnabled(context)) {
            throw new MissingFeatureFlagException(feature.message(context));
        }
    }
}
