package net.midanex.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.midanex.sdk.util.Logger;

/**
 * Reports facts about the real-time media platform, as the native layer knows them.
 */
public class StatsModule {
    private static final Logger log = Logger.ENGINE;

    @NonNull
    private final Native nativeInterface;

    StatsModule(@NonNull final Rtcc rtcc, @NonNull final Native nativeInterface) {
        this.nativeInterface = nativeInterface;
    }

    /**
     * Name of the real-time platform the engine runs the media on, or null before the engine has one.
     */
    @Nullable
    public String realTimePlatformName() {
        // Goes to the native layer on every call; nothing is cached, so the answer follows the
        // engine's current state.
        final String name = this.nativeInterface.realTimePlatformName();
        // Logged at debug level on every call.
        log.d("realTimePlatformName() = %s", name);
        return name;
    }

    /**
     * Any implementation can be passed to the constructor. JNI forwards to
     * Jni.nGetRealTimePlatformName.
     */
    public interface Native {
        Native JNI = new Native() {
            @Override
            public String realTimePlatformName() {
                return Jni.nGetRealTimePlatformName();
            }
        };

        String realTimePlatformName();
    }
}
