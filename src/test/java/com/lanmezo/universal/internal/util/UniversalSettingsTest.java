/*
 * Checks that UniversalSettings keeps its choices in the universal_settings shared preferences and
 * applies the logger levels both when a setter runs and when an instance is created. A second
 * instance on the same file, made after the levels are reset, stands in for a new process. The
 * last part checks how the default environment is stored and read back: null is written as PROD,
 * and a name with no constant reads as the default.
 */
package com.lanmezo.universal.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.lanmezo.universal.internal.api.ApiGenerator;
import com.lanmezo.universal.internal.api.HttpLoggingInterceptor.Level;
import com.lanmezo.universal.util.Environment;
import com.lanmezo.universal.util.Trace;

import net.midanex.sdk.util.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UniversalSettingsTest {

    /**
     * The logger levels are static and outlive the test, so they are reset here; the test also
     * calls this midway to mimic a new process.
     */
    @After
    public void quietLoggers() {
        Trace.warn();
        Logger.warn();
        ApiGenerator.loggingInterceptor().setLevel(Level.NONE);
    }

    @Test
    public void settingsAreKeptAcrossInstancesAndTheLoggersFollowThemOnEachStart() {
        Context context = RuntimeEnvironment.getApplication();
        UniversalSettings settings = new UniversalSettings(context);
        // Defaults on an empty file: PROD, no secure screen, and no verbose trace.
        assertEquals(Environment.PROD, settings.defaultEnvironment().get());
        assertFalse(settings.secureScreen().get());
        assertFalse(Trace.isLoggable(Log.VERBOSE));

        settings.defaultEnvironment().set(Environment.DEV);
        settings.secureScreen().set(true);
        settings.rtccLogger().set(true);
        settings.universalLogger().set(true);
        settings.apiLogger().set(true);
        // Each setter applies its level immediately, before any new instance exists.
        assertTrue(Logger.CALL.v);
        assertTrue(Trace.isLoggable(Log.VERBOSE));
        assertEquals(Level.BODY, ApiGenerator.loggingInterceptor().getLevel());

        // Levels lost (a new process): a new instance on the same file applies the stored choices
        quietLoggers();
        // Only the constructor can have restored these levels, since quietLoggers just cleared
        // them.
        UniversalSettings again = new UniversalSettings(context);
        assertEquals(Environment.DEV, again.defaultEnvironment().get());
        assertTrue(again.secureScreen().get());
        assertTrue(Logger.CALL.v);
        assertTrue(Trace.isLoggable(Log.VERBOSE));
        assertEquals(Level.BODY, ApiGenerator.loggingInterceptor().getLevel());

        // null is stored as PROD; a name no constant has any more reads as the default
        again.defaultEnvironment().set(null);
        // The stored value is the constant's name under the key default_environment.
        assertEquals("PROD", context.getSharedPreferences("universal_settings", Context.MODE_PRIVATE)
                .getString("default_environment", null));
        // commit writes synchronously, so the read that follows sees "STAGING".
        context.getSharedPreferences("universal_settings", Context.MODE_PRIVATE).edit()
                .putString("default_environment", "STAGING").commit();
        assertEquals(Environment.PROD, again.defaultEnvironment().get());
    }
}
