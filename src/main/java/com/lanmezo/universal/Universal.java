package com.lanmezo.universal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.lanmezo.universal.agent.UniversalAgent;
import com.lanmezo.universal.internal.analytics.UniversalAnalytics;
import com.lanmezo.universal.internal.service.UniversalService;
import com.lanmezo.universal.internal.util.UniversalSettings;
import com.lanmezo.universal.logs.UniversalActivityLogs;
import com.lanmezo.universal.media.UniversalMedia;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Trace;
import com.lanmezo.universal.util.Util;

import net.midanex.sdk.Rtcc;

/**
 * Universal is the SDK entry point.
 * It allows to start a call, access agent functions and more.
 */
public final class Universal {

    static {
        Log.i("Universal", String.format("Version:%s, Code:%d, Date:%s, Git:#%s, Type:%s", "3.11.0", 3110000, "2018-08-20 08:18:45 UTC", "0c4a208", "release"));
    }

    /**
     * Static handler in main looper thread.
     */
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * UNIVERSAL singleton instance.
     */
    @SuppressLint("StaticFieldLeak")
    private static Universal instance;

    public enum Status {IDLE, INITIALIZING, CONNECTING, ACTIVE}

    public enum Error { NETWORK_UNAVAILABLE, NETWORK_ERROR, BAD_CREDENTIALS, UNKNOWN }

    /**
     * Initialize Universal.
     * @param context Context used to fetch the application context, settings and more.
     */
    public static void init(@NonNull Context context) {
        // Rtcc is initialized on every call, before the singleton check, because register(),
        // unregister() and UniversalAgent's constructor all reach Rtcc.instance().
        Rtcc.init(context);
        // Double-checked locking: only the first caller builds the instance; later calls skip the
        // lock. The field is not volatile, so the outer check alone gives no publication guarantee
        // across threads.
        if (instance == null) {
            synchronized (Universal.class) {
                if (instance == null) {
                    instance = new Universal(context);
                }
            }
        }
    }

    private final UniversalSettings settings;
    private final UniversalAnalytics analytics;
    private final UniversalAgent agent;
    private final UniversalMedia media;
    private final UniversalActivityLogs logs;
    private final Context context;

    private Universal(@NonNull Context context) {
        // The application context is kept rather than the caller's, so a passed Activity is not
        // held for the process lifetime by this static singleton.
        this.context = context.getApplicationContext();
        this.settings = new UniversalSettings(this.context);
        this.analytics = new UniversalAnalytics(this.context);
        // UniversalAgent registers itself on the Rtcc bus in its constructor, which is why
        // Rtcc.init must already have run.
        this.agent = new UniversalAgent(this.context);
        this.media = new UniversalMedia(this.context);
        this.logs = new UniversalActivityLogs(this.context);
    }

    /**
     * Register a new receiver to a given event
     * @param listener the receiver
     */
    public static void register(@NonNull Object listener) {
        Trace.i(String.format("Universal.register(%s)", listener));
        Util.checkNotNull(listener, "listener");
        Rtcc.instance().bus().register(listener);
    }

    /**
     * Unregister a new receiver from a given event
     * @param listener the receiver
     */
    public static void unregister(@NonNull Object listener) {
        Trace.i(String.format("Universal.unregister(%s)", listener));
        Util.checkNotNull(listener, "listener");
        Rtcc.instance().bus().unregister(listener);
    }

    /**
     * Start a LanmeZo session using a configuration.
     *
     * @param configuration the configuration to inject into the session.
     */
    public static void start(@NonNull Configuration configuration) {
        // configuration.describe() runs before the null check, so a null configuration throws here
        // rather than in checkNotNull.
        Trace.i(String.format("Universal.start(configuration=%s)",configuration.describe()));
        Util.checkNotNull(configuration, "configuration");
        UniversalService.start(configuration);
    }

    /**
     * Start a LanmeZo session from an intent.
     *
     * @param intent starting intent
     */
    public static void start(@NonNull Intent intent) {
        Trace.i(String.format("Universal.start(intent=%s)", intent));
        Util.checkNotNull(intent, "intent");
        final String dataString = intent.getDataString();
        // An intent with no data URI is rejected here instead of starting the service with a null
        // URL.
        Util.checkNotNull(dataString, "getDataString()");
        UniversalService.start(dataString);
    }

    /**
     * Start a LanmeZo session from an url.
     *
     * @param uri starting uri
     */
    public static void start(@NonNull Uri uri) {
        Trace.i(String.format("Universal.start(uri=%s)", uri));
        Util.checkNotNull(uri, "uri");
        UniversalService.start(uri.toString());
    }

    /**
     * Start a LanmeZo session from an url.
     *
     * @param url starting url
     */
    public static void start(@NonNull String url) {
        Trace.i(String.format("Universal.start(url=%s)", url));
        Util.checkNotNull(url, "url");
        UniversalService.start(url);
    }

    /**
     * Resume the session if it is active.
     */
    public static void resume(){
        Trace.i("Universal.resume()");
        // Resume is forwarded only when the status is exactly ACTIVE; in any other state a warning
        // is traced and nothing happens.
        if(checkUniversalStatus(Universal.Status.ACTIVE)) {
            UniversalService.resume();
        }
    }

    /**
     * Stop and clean the LanmeZo session.
     */
    public static void stop(){
        Trace.i("Universal.stop()");
        // Stopping an IDLE session is a no-op with a warning; INITIALIZING, CONNECTING and ACTIVE
        // are all forwarded to the service.
        if(!is(Universal.Status.IDLE)){
            UniversalService.stop();
        }else{
            Trace.w("SDK must not be IDLE!");
        }
    }

    /**
     * Get the LanmeZo's session status
     * @return the session status
     */
    @NonNull
    public static Status status() {
        return UniversalService.status();
    }

    /**
     * True if the current LanmeZo session status is equal to the given status.
     * @param status the status to test
     * @return True if equal to the given status.
     */
    public static boolean is(Status status) {
        return UniversalService.status() == status;
    }

    /**
     * To ensure that Universal is in the status [status].
     * @param status the status to test
     * @return True if Universal is in [status] else False
     */
    private static boolean checkUniversalStatus(@NonNull Universal.Status status) {
        // Logs the expected and actual status when they differ, so a silently skipped call can be
        // traced.
        boolean result = false;
        if(!is(status)) {
            Trace.w(String.format("Universal SDK must be [%s] but is [%s]", status.name(), UniversalService.status().name()));
        }else{
            result = true;
        }
        return result;
    }

    /**
     * Application context
     * @return The application context
     */
    public static Context context(){
        // These accessors dereference the singleton directly, so calling any of them before init()
        // throws a NullPointerException.
        return instance.context;
    }

    /**
     * Access to agent functions.
     * @return UniversalAgent
     */
    public static UniversalAgent agent(){
        return instance.agent;
    }

    /**
     * Access to media functions.
     * @return UniversalMedia
     */
    public static UniversalMedia media(){
        return instance.media;
    }

    /**
     * Access to analytics functions.
     * @return UniversalAnalytics
     */
    public static UniversalAnalytics analytics(){
        return instance.analytics;
    }

    /**
     * Access to settings functions.
     * @return UniversalSettings
     */
    public static UniversalSettings settings(){
        return instance.settings;
    }

    /**
     * Access to activity logs functions.
     * @return UniversalActivityLogs
     */
    public static UniversalActivityLogs logs(){
        return instance.logs;
    }

    /**
     * Get the main thread handler.
     * @return handler
     */
    public static Handler uiHandler() {
        return UI_HANDLER;
    }

}
