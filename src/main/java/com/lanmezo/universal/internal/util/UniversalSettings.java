/*
 * Keeps a set of switches in one private SharedPreferences file and hands each one out as a
 * preference object through its own accessor. The three logging switches override set so that
 * storing a value also changes a logger level. Their instance initializers call set(get()), so the
 * stored value is applied as soon as the object is built. The environment preference turns null
 * into PROD on both read and write. Any Context can be passed in; only its application context is
 * kept.
 */
package com.lanmezo.universal.internal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanmezo.universal.internal.api.ApiGenerator;
import com.lanmezo.universal.internal.api.HttpLoggingInterceptor;
import com.lanmezo.universal.preferences.BooleanPreference;
import com.lanmezo.universal.preferences.EnumPreference;
import com.lanmezo.universal.util.Environment;

public class UniversalSettings {
    /**
     * Keys inside the one shared preferences file; they must all differ, because every preference
     * object here reads and writes that same file.
     */
    private static final String KEY_RTCC_LOGGER = "rtcc_logger";
    private static final String KEY_UNIVERSAL_LOGGER = "universal_logger";
    private static final String KEY_API_LOGGER = "api_logger";

    private static final String SHARED_PREFERENCES_NAME = "universal_settings";

    private static final String KEY_NETWORK_TRAFFIC = "network_traffic";
    private static final String KEY_ON_SCREEN_DISPLAY = "on_screen_display";
    private static final String KEY_DEFAULT_ENV = "default_environment";
    private static final String KEY_SECURE_SCREEN = "secure_screen";

    /**
     * The application context is stored rather than the caller's context, so keeping this object
     * alive does not also keep an Activity alive.
     */
    private final Context context;

    private final EnumPreference<Environment> defaultEnvironment;
    private final BooleanPreference secureScreen;
    private final BooleanPreference rtccLogger;
    private final BooleanPreference universalLogger;
    private final BooleanPreference apiLogger;
    private final BooleanPreference onScreenDisplay;
    private final BooleanPreference networkTraffic;

    public UniversalSettings(@NonNull Context c) {
        context = c.getApplicationContext();

        SharedPreferences prefs = prefs();

        // PROD is the base-class default, and both overrides also map a null from super.get() or
        // from the caller to PROD, so readers never get null.
        defaultEnvironment = new EnumPreference<Environment>(prefs, Environment.class, KEY_DEFAULT_ENV, Environment.PROD) {
            @Override
            public Environment get() {
                Environment environment = super.get();
                if (environment == null) {
                    environment = Environment.PROD;
                }
                return environment;
            }

            @Override
            public void set(@Nullable Environment newEnvironment) {
                if (newEnvironment == null) {
                    newEnvironment = Environment.PROD;
                }
                super.set(newEnvironment);
            }
        };

        secureScreen = new BooleanPreference(prefs, KEY_SECURE_SCREEN, false);

        // The initializer block runs after the BooleanPreference constructor, so set(get()) writes
        // the stored value back and applies it to the logger at build time; for example, a stored
        // true calls Logger.verbose() right away.
        rtccLogger = new BooleanPreference(prefs, KEY_RTCC_LOGGER, false) {
            {
                set(get());
            }

            @Override
            public void set(boolean value) {
                // The value is persisted before the logger level changes, so a later get() returns
                // the level that is now in effect.
                super.set(value);
                if (value) {
                    net.midanex.sdk.util.Logger.verbose();
                } else {
                    net.midanex.sdk.util.Logger.warn();
                }
            }
        };

        universalLogger = new BooleanPreference(prefs, KEY_UNIVERSAL_LOGGER, false) {
            {
                set(get());
            }

            @Override
            public void set(boolean value) {
                super.set(value);
                if (value) {
                    com.lanmezo.universal.util.Trace.verbose();
                } else {
                    com.lanmezo.universal.util.Trace.warn();
                }
            }
        };

        apiLogger = new BooleanPreference(prefs, KEY_API_LOGGER, false) {
            {
                set(get());
            }

            @Override
            public void set(boolean value) {
                super.set(value);
                // true gives BODY logging and false gives NONE, applied to the interceptor that
                // ApiGenerator.loggingInterceptor() returns.
                final HttpLoggingInterceptor.Level level = value ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE;
                final HttpLoggingInterceptor interceptor = ApiGenerator.loggingInterceptor();
                interceptor.setLevel(level);
            }
        };
        // These two flags only persist their value; setting them has no side effect.
        onScreenDisplay = new BooleanPreference(prefs, KEY_ON_SCREEN_DISPLAY, false);
        networkTraffic = new BooleanPreference(prefs, KEY_NETWORK_TRAFFIC, false);
        init();
    }

    private void init() {
    }

    public EnumPreference<Environment> defaultEnvironment() {
        return defaultEnvironment;
    }

    public BooleanPreference secureScreen() {
        return secureScreen;
    }

    public BooleanPreference rtccLogger() {
        return rtccLogger;
    }

    public BooleanPreference universalLogger() {
        return universalLogger;
    }

    public BooleanPreference apiLogger() {
        return apiLogger;
    }

    public BooleanPreference onScreenDisplay() {
        return onScreenDisplay;
    }

    public BooleanPreference networkTraffic() {
        return networkTraffic;
    }

    /**
     * Reads and writes go straight to the file by key, without the preference objects, so none of
     * the logger overrides run.
     */
    private void set(final String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    private boolean get(final String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    /**
     * The file is looked up again on each call instead of being cached.
     */
    private SharedPreferences prefs() {
        return context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
