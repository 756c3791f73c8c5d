/*
 * Checks that the debug settings behind Universal.settings() switch the SDK's three loggers and
 * choose the environment that quality-of-service uploads go to. Each setter takes effect at once,
 * and after the loggers are forced back to their default levels, restartSdk applies the stored
 * choices again. uploadQos turns the client's callback into a boolean, and logged searches the log
 * lines Robolectric captured under the tag "Universal".
 */
package com.lanmezo.universal.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.api.ApiGenerator;
import com.lanmezo.universal.internal.api.HttpLoggingInterceptor;
import com.lanmezo.universal.internal.api.LanmeZoClient;
import com.lanmezo.universal.internal.api.model.QualityOfService;
import com.lanmezo.universal.util.Environment;
import com.lanmezo.universal.util.Trace;

import net.midanex.sdk.util.Logger;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Universal.settings(), the debug settings and the log levels they set. */
public class SettingsTest extends CloudTestCase {

    @Test
    public void debugSettingsAndLogLevelsTakeEffectAndOutliveARestart() throws Exception {
        // Baseline before any setting: the SDK's trace is not debug-loggable, the upload succeeds,
        // and no request line is logged.
        assertFalse(Trace.isLoggable(Log.DEBUG));
        assertTrue(uploadQos());
        assertFalse(logged("--> POST"));

        Universal.settings().universalLogger().set(true);
        Universal.settings().rtccLogger().set(true);
        Universal.settings().apiLogger().set(true);
        Universal.settings().defaultEnvironment().set(Environment.PPR);
        // With universalLogger on, even VERBOSE is loggable.
        assertTrue(Trace.isLoggable(Log.VERBOSE));
        // rtccLogger turns on the verbose flag of every one of the media SDK's loggers.
        for (Logger logger : Logger.values()) assertTrue(logger.v);
        // Requests are logged with their headers and bodies, and the QoS goes with the PPR environment's key.
        assertTrue(uploadQos());
        assertTrue(logged("Authorization: ApiKey YOUR_QOS_API_KEY_PPR"));
        assertTrue(logged("\"serviceQuality\":{"));

        // A new process starts at the default levels; the SDK's init sets the stored ones again.
        Trace.warn();
        // Together with the next line, this sets each logger back to its default level, as a new
        // process would start.
        Logger.warn();
        ApiGenerator.loggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE);
        restartSdk();
        assertTrue(Trace.isLoggable(Log.VERBOSE));
        for (Logger logger : Logger.values()) assertTrue(logger.v);
        // apiLogger stored as on brings back BODY, the level that logs headers and bodies.
        assertEquals(HttpLoggingInterceptor.Level.BODY, ApiGenerator.loggingInterceptor().getLevel());
        assertEquals(Environment.PPR, Universal.settings().defaultEnvironment().get());

        // An environment without a QoS key sends nothing.
        Universal.settings().defaultEnvironment().set(Environment.DEV);
        assertFalse(uploadQos());
        // Two stored uploads: the default environment's and PPR's; the DEV attempt never reached
        // the cloud.
        assertEquals(2, cloud.stored("serviceQualities").size());
        Universal.settings().universalLogger().set(false);
        Universal.settings().apiLogger().set(false);
        // Off drops the trace below INFO, not just below VERBOSE.
        assertFalse(Trace.isLoggable(Log.INFO));
        assertEquals(HttpLoggingInterceptor.Level.NONE, ApiGenerator.loggingInterceptor().getLevel());
    }

    private boolean uploadQos() throws Exception {
        // The callback may run on another thread; await blocks until done is called and returns
        // its value.
        final Result uploaded = new Result();
        LanmeZoClient.uploadQualityOfService(new QualityOfService(), new LanmeZoClient.UploadQualityOfServiceCallback() {
            @Override
            public void onUploadQualityOfServiceSuccess(String url) {
                uploaded.done(true);
            }

            @Override
            public void onUploadQualityOfServiceFailure() {
                uploaded.done(false);
            }
        });
        return uploaded.await();
    }

    private static boolean logged(String text) {
        // Reads the lines Robolectric captured under the tag "Universal", where the HTTP logger
        // writes.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Universal")) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }
}
