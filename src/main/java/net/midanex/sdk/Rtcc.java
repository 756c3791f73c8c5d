/*
 * Rtcc is the process-wide entry point to a native real-time communication library. init builds
 * one instance from the application context, checks permissions, loads the native library and
 * creates the feature modules. Public calls such as connect, disconnect and goToBackground drive
 * the native side through the Native interface. The native side reports back through the
 * synchronized jni_ callbacks, which advance the Status state machine and route the rest to the
 * modules. Status changes and connection results are posted on an EventBus bound to the main
 * looper. jni_getHap fetches a server document over HTTP for the native code and records the local
 * address it finds in it.
 */
package net.midanex.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.midanex.sdk.event.EventBus;
import net.midanex.sdk.event.global.ConnectionEvent;
import net.midanex.sdk.event.global.StatusEvent;
import net.midanex.sdk.internal.Constants;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.internal.util.Utils;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Permission;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

@Keep
public final class Rtcc {

    static {
        // Logs the SDK build description once, when the class is first loaded, before any instance
        // exists.
        Log.i(Rtcc.class.getSimpleName(), String.format("Version:%s, Code:%d, Date:%s, Git:#%s, Mucl:%d, Type:%s", "1.12.0", 1120000, "2018-08-20 08:11:30 UTC", "8691909", 1158, "release"));
    }

    /**
     * Cap on SERVERUNREACHABLE reports counted in jni_eventCB before the connection attempt is
     * torn down; the counter is reset by connect and by every SIP_OK.
     */
    private static final int MAX_CONNECTION_RETRY_COUNT = 100;
    /**
     * Placeholder inside HAP_DEFAULT that generateHapFromUserInput replaces with the decimal
     * server index, so index 3 turns "hap{#}" into "hap3".
     */
    private static final String HAP_PATTERN = "{#}";
    private static final String HAP_DEFAULT = "https://hap" + HAP_PATTERN + ".media-cloud.example/v3/rtcc/mobile/";

    /**
     * The singleton keeps the application context taken in the constructor, not the context passed
     * to init; volatile lets init's double-checked locking see a fully assigned reference.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile Rtcc instance = null;

    /**
     * Checked by the constructor through Preconditions.enforcePermissions before the native
     * library is loaded.
     */
    @NonNull
    public static final Permission[] REQUIRED_PERMISSIONS = new Permission[]{
            Permission.INTERNET,
    };

    /**
     * Public and not final, so callers can read or overwrite them; connect passes its own literal
     * version numbers to native code, not these fields.
     */
    public static int VERSION_CODE = 1120000;
    public static String VERSION_NAME = "1.12.0";
    private static final Logger log = Logger.ENGINE;

    /**
     * Creates the singleton at most once. The unsynchronized null check skips the lock after the
     * first call, and the second check inside the lock stops two racing threads from both
     * constructing; later calls with another context are ignored.
     */
    public static void init(Context context) {
        if (context == null) throw new NullPointerException("[context] parameter must not be null");
        if (instance == null) synchronized (Rtcc.class) {
            if (instance == null) {
                // If the constructor throws, the field stays null, so init can be called again and
                // instance() keeps failing until it succeeds.
                instance = new Rtcc(context, Native.JNI, new EventBus(Looper.getMainLooper()));
            }
        }
    }

    @NonNull
    public static Rtcc instance() {
        // Throws an Error rather than returning null, so any use before init fails at once instead
        // of later.
        if (instance == null) throw new AssertionError("Rtcc.init(Context) must be called before!");
        return instance;
    }

    /**
     * Package-private so a different Native and EventBus can be injected. Order matters:
     * permissions are checked first, the library is loaded before any module or the logger hookup
     * can call into native code, and the modules receive this before the constructor has returned.
     */
    Rtcc(@NonNull Context context, @NonNull Native nativeInterface, @NonNull EventBus bus) throws RuntimeException {
        this.context = context.getApplicationContext();
        this.nativeInterface = nativeInterface;
        this.bus = bus;

        Preconditions.enforcePermissions(log, context, Rtcc.class.getSimpleName(), REQUIRED_PERMISSIONS);
        loadLibrary();

        rosterModule = new RosterModule(this, RosterModule.Native.JNI);
        presenceModule = new PresenceModule(this, PresenceModule.Native.JNI);
        dataChannelModule = new DataChannelModule(this, DataChannelModule.Native.JNI);
        meetingPointModule = new MeetingPointModule(this, MeetingPointModule.Native.JNI);
        statsModule = new StatsModule(this, StatsModule.Native.JNI);
        // UtilsModule is the one module built without a reference back to this Rtcc.
        utilsModule = new UtilsModule(UtilsModule.Native.JNI);
        acdModule = new AcdModule(this, AcdModule.Native.JNI);
        callModule = new CallModule(this, CallModule.Native.JNI);

        // Connect Logger
        Logger.NATIVE.setLoggerLevelListener(new Logger.LoggerLevelListener() {
            @Override
            public void onLoggerLevelChanged(Logger logger, Logger.Level level) {
                Rtcc.this.nativeInterface.setLoggerLevel(level.value);
            }
        });
        // Re-applies the current level after the listener is attached, so any notification
        // setLevel emits reaches native code with the starting level.
        Logger.NATIVE.setLevel(Logger.NATIVE.getLevel());
    }

    /**
     * System.loadLibrary resolves "Rtcc" to libRtcc.so for the device ABI. The ABI check runs
     * after a successful load; a link failure is passed to Utils, and whatever it returns is
     * thrown, so the constructor never continues without the library.
     */
    private void loadLibrary() {
        try {
            log.i("Loading Rtcc native library [libRtcc.so] for process pid=%d", android.os.Process.myPid());
            System.loadLibrary("Rtcc");
            Utils.detectMissingNativeLibsFromAbi(context);
        } catch (UnsatisfiedLinkError e) {
            throw Utils.throwAbiIncompatibilityError(context, e);
        }
    }

    /**
     * Transitions in this class: connect moves IDLE to CONNECTING, SIP_OK moves CONNECTING or
     * NETWORK_LOST to CONNECTED, a native DISCONNECTED while CONNECTED gives NETWORK_LOST,
     * disconnect and teardown give DISCONNECTING, and teardownInternal returns to IDLE.
     */
    public enum Status {
        IDLE,
        CONNECTING,
        CONNECTED,
        NETWORK_LOST,
        DISCONNECTING
    }

    /**
     * Set by connect and cleared by teardownInternal; it is null before the first connect and
     * after a teardown completes.
     */
    User user;
    @NonNull
    volatile Status status = Status.IDLE;
    @NonNull
    private final Bundle extras = new Bundle();
    /**
     * Changed only by goToBackground and goToForeground, each of which requires CONNECTED.
     */
    boolean isInBackground = false;
    @NonNull
    final Context context;
    @NonNull
    private final Native nativeInterface;
    @NonNull
    final EventBus bus;
    @NonNull
    private final RosterModule rosterModule;
    @NonNull
    private final PresenceModule presenceModule;
    @NonNull
    private final DataChannelModule dataChannelModule;
    @NonNull
    private final MeetingPointModule meetingPointModule;
    @NonNull
    private final StatsModule statsModule;
    @NonNull
    private final UtilsModule utilsModule;
    @NonNull
    private final AcdModule acdModule;
    @NonNull
    private final CallModule callModule;

    @NonNull
    public Status status() {
        return status;
    }

    /**
     * Repeated updates with the same value are ignored, so subscribers never get two StatusEvents
     * in a row for one state. Entering NETWORK_LOST clears the ACD module's data before the event
     * is posted, so a subscriber reacting to it sees that data already cleared.
     */
    private void updateStatus(@NonNull Status status) {
        if (this.status != status) {
            this.status = status;
            switch (this.status) {
                case NETWORK_LOST:
                    acdModule.clear();
                    break;

                default:
                    break;
            }
            bus.post(new StatusEvent(status));
        }
    }

    @NonNull
    public EventBus bus() {
        return bus;
    }

    /**
     * Let the Rtcc SDK try to establish a connection to the backend with the settings from
     * the {@link User.Builder}
     *
     * @param builder the desired {@link User.Builder}
     * @return the converted {@link User} object to check the settings and do additional changes
     * @see User.Builder
     */
    @NonNull
    @SuppressWarnings("UnusedReturnValue")
    public <U extends User> U connect(User.Builder<U, ?> builder) {
        // The debug check avoids building the builder's string form when debug logging is off.
        if (log.d) log.d("connect(%s)", builder);

        if (builder == null) throw new NullPointerException("[builder] must not be null");
        // Only IDLE accepts a new connection; calling connect while a previous session is still
        // connecting, connected or tearing down throws.
        if (!Preconditions.enforceRtccStatus(log, this, Status.IDLE)) {
            throw new IllegalStateException("Cannot connect a user if not " + Status.IDLE.name());
        }

        U user = User.with(builder);
        // Status becomes CONNECTING before the user and the native connection are set up, so a
        // second connect arriving meanwhile is rejected by the IDLE check above.
        updateStatus(Status.CONNECTING);
        this.user = user;
        // A fresh attempt starts with an empty SERVERUNREACHABLE count, whatever the previous
        // session reached.
        connectionRetryCount = 0;
        // Passes the static instance, not this; the two are the same object when connect is
        // reached through instance(). The numbers go to the parameters the Native interface names
        // major, minor and patch.
        nativeInterface.connect(instance, 1, 12, 0);
        nativeInterface.setStartupDetails(String.valueOf(Utils.api()), Utils.hardware(), Utils.version(context));
        // The user's hap value is handed to native code as the base URL; jni_getHap later builds
        // the request URL from the same value.
        nativeInterface.setOssData(Utils.packageName(context), this.user.hap());

        return user;
    }

    /**
     * Number of SERVERUNREACHABLE reports since the last connect or SIP_OK, compared against
     * MAX_CONNECTION_RETRY_COUNT.
     */
    private int connectionRetryCount;
    /**
     * Event posted by teardownInternal when the session ends; null there means a plain
     * DISCONNECTED ConnectionEvent is posted instead.
     */
    private net.midanex.sdk.event.Event pendingDisconnectionEvent;

    /**
     * Called from jni_eventCB on SPEEDTEST_OK while CONNECTING. It picks the native authentication
     * call from the runtime subtype of the user; install id and device type are sent with each of
     * the three variants.
     */
    private void authenticate() {
        int id = Utils.installId(context);
        int type = Utils.findDeviceType(context);
        String appid = this.user.appid();

        if (this.user instanceof User.Internal) {
            String token = ((User.Internal) this.user).token();
            // The token is masked as "***" in the log while the real value goes to native code.
            if (log.d)
                log.d("authenticateInternal(appid=%s, token=%s, type=%s, id=%d)", appid, "***", Constants.DeviceType.valueOf(type), id);
            nativeInterface.authenticateInternal(appid, token, type, id);

        } else if (this.user instanceof User.SixDigits) {
            String uid = ((User.SixDigits) this.user).pin();
            String suffix = ((User.SixDigits) this.user).suffix();
            if (log.d)
                log.d("authenticateSixDigits(appid=%s, uid=%s, suffix=%s, type=%s, id=%d)", appid, uid, suffix, Constants.DeviceType.valueOf(type), id);
            nativeInterface.authenticateSixDigits(appid, uid, suffix, type, id);

        } else if (this.user instanceof User.External) {
            String uid = ((User.External) this.user).uid();
            String suffix = ((User.External) this.user).suffix();
            if (log.d)
                log.d("authenticateExternal(appid=%s, uid=%s, suffix=%s, type=%s, id=%d)", appid, uid, suffix, Constants.DeviceType.valueOf(type), id);
            nativeInterface.authenticateExternal(appid, uid, suffix, type, id);

        } else {
            // An unrecognised user subtype makes no native call, so the session stays CONNECTING
            // until some later native event moves it on.
            log.e("authenticate() error: Unknown user " + this.user);
        }
    }

    /**
     * Disconnect from the Rtcc backend, if user is CONNECTING, CONNECTED or has network error
     * abort connection and disconnect. When CONNECTED, user cannot be disconnected while in call.
     */
    public void disconnect() {
        log.d("disconnect()");

        // IDLE is excluded, so disconnecting without a session only goes through the precondition
        // check.
        if (Preconditions.enforceRtccStatus(log, this, Status.CONNECTING, Status.CONNECTED, Status.NETWORK_LOST, Status.DISCONNECTING)) {
            ConnectionEvent event = new ConnectionEvent(ConnectionEvent.Error.DISCONNECTED);

            switch (status) {
                case CONNECTING:
                    // Once user.rtcc() is non-null the native disconnect is requested and teardown
                    // waits for its DISCONNECTED callback; otherwise the local teardown runs
                    // straight away.
                    if (user.rtcc() != null) disconnect(event);
                    else teardown(event);
                    break;

                case CONNECTED:
                    // With a call in progress nothing happens and the status stays CONNECTED.
                    if (Preconditions.enforceNoCall(log, this)) disconnect(event);
                    break;

                case NETWORK_LOST:
                    // The no-call check is logged but its result is ignored here. The native
                    // disconnect sets DISCONNECTING, teardown's own status update is then a no-op,
                    // and the local teardown starts without waiting for a native DISCONNECTED.
                    Preconditions.enforceNoCall(log, this);
                    disconnect(event);
                    teardown(event);
                    break;

                case DISCONNECTING:
                    // A second disconnect while already DISCONNECTING forces the local teardown
                    // instead of waiting on native code.
                    teardown(event);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Records the event for teardownInternal, then asks native code to disconnect; its
     * DISCONNECTED report, seen in jni_eventCB while DISCONNECTING, calls teardown().
     */
    private void disconnect(ConnectionEvent pendingDisconnectionEvent) {
        this.pendingDisconnectionEvent = pendingDisconnectionEvent;
        updateStatus(Status.DISCONNECTING);
        nativeInterface.disconnect();
    }

    private void teardown(@NonNull ConnectionEvent pendingDisconnectionEvent) {
        this.pendingDisconnectionEvent = pendingDisconnectionEvent;
        teardown();
    }

    /**
     * Runs the final teardown on a new thread. teardownInternal synchronizes on this, the same
     * lock the jni_ callbacks hold, so when teardown is started from a callback the new thread
     * waits until that callback returns.
     */
    private void teardown() {
        updateStatus(Status.DISCONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                teardownInternal();
            }
        }).start();
    }

    /**
     * The IDLE check makes a duplicate teardown a no-op: if two are started, the second finds IDLE
     * and posts nothing. The pending event is read before that check, and IDLE is set last, so the
     * ConnectionEvent is posted before the IDLE StatusEvent.
     */
    private synchronized void teardownInternal() {
        net.midanex.sdk.event.Event event = pendingDisconnectionEvent;
        if (status != Status.IDLE) {
            // Native session end comes first, before the Java-side user, call, meeting point and
            // ACD state are released.
            nativeInterface.disconnectEnd();

            if (user != null) {
                user.onUnbind();
                user = null;
            }

            if (callModule.call != null) {
                callModule.call.end();
            }

            meetingPointModule.teardown();
            acdModule.clear();
            // Falls back to a plain DISCONNECTED event when no caller stored a pending one.
            bus.post(event == null ? new ConnectionEvent(ConnectionEvent.Error.DISCONNECTED) : event);
            // Cleared so the next session's teardown does not reuse this event.
            pendingDisconnectionEvent = null;
            updateStatus(Status.IDLE);
        }
    }

    /**
     * Get a general purpose Bundle object to allow applications to save states over Rtcc SDK
     * components and related objects
     *
     * @return the Bundle object
     */
    @NonNull
    public Bundle extras() {
        return extras;
    }

    /**
     * Retrieve the current logged {@link User} to get authentication details
     *
     * @return the logged {@link User} or null if there is none
     */
    @Nullable
    public User user() {
        return user;
    }

    /**
     * Force application into background state, thus notifying this status to the Rtcc backend
     * <br/>If a call is on going the connection is also brutally disconnected
     *
     * @see #goToForeground()
     */
    public void goToBackground() {
        log.d("goToBackground()");

        // Repeated calls in the same state are logged and ignored; outside CONNECTED the flag does
        // not change.
        if (isInBackground) log.i("Rtcc is already in [background]");
        else if (Preconditions.enforceRtccStatus(log, this, Status.CONNECTED)) {
            isInBackground = true;
            // With a call in progress the background notice is followed by a brutal disconnect;
            // without one, the session stays up in background.
            if (callModule.get() != null) {
                nativeInterface.goToBackground();
                nativeInterface.brutalDisconnect();
            } else {
                nativeInterface.goToBackground();
            }
        }
    }

    /**
     * Force application into foreground state, thus notifying this status to the Rtcc backend
     *
     * @see #goToBackground()
     */
    public void goToForeground() {
        log.d("goToForeground()");

        // Mirrors goToBackground: only a CONNECTED session that was put in background is brought
        // back, and no call handling is needed.
        if (!isInBackground) log.i("Rtcc is already in [foreground]");
        else if (Preconditions.enforceRtccStatus(log, this, Status.CONNECTED)) {
            isInBackground = false;
            nativeInterface.goToForeground();
        }
    }

    /**
     * Package-private route to the native brutal disconnect that leaves status and isInBackground
     * as they are.
     */
    void brutalDisconnect() {
        log.d("brutalDisconnect()");
        nativeInterface.brutalDisconnect();
    }

    public boolean isInBackground() {
        return isInBackground;
    }

    /**
     * Get a {@link CallModule} instance to handle calls related operations
     *
     * @return the {@link CallModule} instance
     */
    @NonNull
    public CallModule call() {
        return callModule;
    }

    /**
     * Get a {@link MeetingPointModule} instance to handle Meeting Points related operations
     *
     * @return the {@link MeetingPointModule} instance
     */
    @NonNull
    public MeetingPointModule meetingPoint() {
        return meetingPointModule;
    }

    /**
     * Get a {@link RosterModule} instance to handle Rosters related operations
     *
     * @return the {@link RosterModule} instance
     */
    @NonNull
    public RosterModule roster() {
        return rosterModule;
    }

    /**
     * Get a {@link PresenceModule} instance to handle presence status related operations
     *
     * @return the {@link PresenceModule} instance
     */
    @NonNull
    public PresenceModule presence() {
        return presenceModule;
    }

    /**
     * Get a {@link DataChannelModule} instance to exchange data with other Rtcc users
     *
     * @return the {@link DataChannelModule} instance
     */
    @NonNull
    public DataChannelModule dataChannel() {
        return dataChannelModule;
    }

    /**
     * Get a {@link StatsModule} instance to send statistics from mobile to Rtcc backend
     *
     * @return the {@link StatsModule} instance
     * @see StatsModule
     */
    @NonNull
    public StatsModule stats() {
        return statsModule;
    }

    /**
     * Get the Android application context obtained at Rtcc initialization
     *
     * @return the application context obtained at Rtcc initialization
     */
    @NonNull
    public Context context() {
        return context;
    }

    /**
     * Get a {@link UtilsModule} instance to perform utility operations
     *
     * @return the {@link UtilsModule} instance
     * @see UtilsModule
     */
    @NonNull
    public UtilsModule utils() {
        return utilsModule;
    }

    /**
     * Get a {@link AcdModule} instance to retrieve data and realize custom features for ACD Campaigns
     *
     * @return the {@link AcdModule} instance
     * @see AcdModule
     */
    @NonNull
    public AcdModule acd() {
        return acdModule;
    }

    /**
     * Callback from Rtcc SDK for general events
     *
     * @param cmd    a {@link Constants.Event} value
     * @param param  the value
     * @param string the optional string descriptor
     */
    @Keep
    synchronized void jni_eventCB(int cmd, int param, String string) {
        switch (cmd) {
            case Constants.Event.CONNECTION_STATUS:
                log.d("eventCB(cmd=%s, param=%s, string=%s) status=%s", Constants.Event.valueOf(cmd), Constants.ConnectionStatus.valueOf(param), string, status);
                switch (param) {
                    // A native DISCONNECTED means different things per state: during CONNECTING it
                    // is a failed attempt, during CONNECTED it is a lost network that keeps the
                    // user, during DISCONNECTING it is the reply awaited by disconnect(event). In
                    // IDLE or NETWORK_LOST it is ignored.
                    case Constants.ConnectionStatus.DISCONNECTED:
                        switch (status) {
                            case CONNECTING:
                                teardown(new ConnectionEvent(ConnectionEvent.Error.NETWORK_ERROR));
                                break;

                            case CONNECTED:
                                updateStatus(Status.NETWORK_LOST);
                                break;

                            case DISCONNECTING:
                                // Uses the pending event stored by disconnect(event), such as
                                // BAD_CREDENTIALS or NETWORK_ERROR.
                                teardown();
                                break;

                            default:
                                break;
                        }
                        break;

                    case Constants.ConnectionStatus.CONNECTED:
                        // Binds the user to this Rtcc; unlike the SIP_OK branch there is no null
                        // check on user here.
                        user.onBind(this);
                        break;

                    case Constants.ConnectionStatus.SIP_OK:
                        // Ignored while disconnecting, so a late SIP_OK cannot reopen a session
                        // being torn down.
                        if (status != Status.DISCONNECTING) {
                            connectionRetryCount = 0;
                            // The ConnectionEvent is posted on the transition alone, for example
                            // from CONNECTING or from NETWORK_LOST, not on every SIP_OK.
                            if (status != Status.CONNECTED) {
                                updateStatus(Status.CONNECTED);
                                bus.post(new ConnectionEvent());
                            }
                            if (user != null) {
                                // A non-empty string from native code replaces the display name;
                                // an empty or null one makes the user refresh its own.
                                if (!TextUtils.isEmpty(string)) {
                                    log.i("Overriding display name: " + string);
                                    user.displayName(string);
                                } else {
                                    user.updateDisplayName();
                                }
                            }
                        }
                        break;

                    case Constants.ConnectionStatus.SPEEDTEST_OK:
                        // Authentication starts on the first successful speed test of an attempt;
                        // after a NETWORK_LOST the status is not CONNECTING, so this branch does
                        // not run authenticate again.
                        if (status == Status.CONNECTING) {
                            authenticate();
                        }
                        break;

                    case Constants.ConnectionStatus.SERVERUNREACHABLE:
                        // The old count is compared before it is incremented: reports 1 through
                        // 101 see values 0 to 100 and are logged, and the 102nd sees 101 and tears
                        // down.
                        if (connectionRetryCount++ > MAX_CONNECTION_RETRY_COUNT) {
                            log.i("Maximum connection retry count reached, disconnecting to preserve battery.");
                            teardown(new ConnectionEvent(ConnectionEvent.Error.NETWORK_ERROR));
                        } else {
                            log.i("Connection retry count = " + connectionRetryCount);
                        }
                        break;

                    // No action; the session becomes CONNECTED on the later SIP_OK.
                    case Constants.ConnectionStatus.AUTHENTICATED:
                        break;

                    case Constants.ConnectionStatus.HAP_ERROR:
                        teardown(new ConnectionEvent(ConnectionEvent.Error.NETWORK_ERROR));
                        break;

                    case Constants.ConnectionStatus.SPEEDTEST_ERROR:
                        teardown(new ConnectionEvent(ConnectionEvent.Error.NETWORK_ERROR));
                        break;

                    case Constants.ConnectionStatus.SIP_NOK:
                        // Goes through the native disconnect, so the teardown waits for the
                        // following DISCONNECTED callback while DISCONNECTING.
                        disconnect(new ConnectionEvent(ConnectionEvent.Error.NETWORK_ERROR));
                        break;

                    default:
                        log.w("eventCB(cmd=%s, param=%x, string=%s) status=%s Unknown param", Constants.Event.valueOf(cmd), param, string, status);
                        break;
                }
                break;

            case Constants.Event.AUTHENTICATION_NEEDED:
                log.d("eventCB(cmd=%s, param=%x, string=%s) error=%s", Constants.Event.valueOf(cmd), param, string, ConnectionEvent.Error.BAD_CREDENTIALS.name(), status);
                // The status argument has no placeholder in the format and is not printed;
                // BAD_CREDENTIALS is stored and posted after native code confirms the disconnect.
                disconnect(new ConnectionEvent(ConnectionEvent.Error.BAD_CREDENTIALS));
                break;

            case Constants.Event.URISIPSTATUS:
                log.d("eventCB(cmd=%s, param=%x, string=%s) status=%s", Constants.Event.valueOf(cmd), param, string, status);
                break;

            default:
                log.w("eventCB(cmd=%x, param=%x, string=%s) status=%s Unknown cmd", cmd, param, string, status);
                break;
        }
    }

    /**
     * Callback from Rtcc SDK related to state of on-going calls, including both audio and video calls
     *
     * @param cmd    the command
     * @param callId the unique ID of the call
     * @param param  the value
     * @param string the optional string descriptor
     */
    @Keep
    synchronized void jni_callCB(int cmd, int callId, int param, String string) {
        // Three call commands are handed to CallModule unchanged; anything else is only logged.
        switch (cmd) {
            case Constants.Call.CALL_CREATED:
                log.d("callCB(cmd=%s, callId=%d, param=%s, string=%s)", Constants.Call.valueOf(cmd), callId, Constants.CallType.valueOf(param), string);
                callModule.handle(cmd, callId, param, string);
                break;

            case Constants.Call.CALL_STATUS:
            case Constants.Call.SIP_ID:
                log.d("callCB(cmd=%s, callId=%d, param=%x, string=%s)", Constants.Call.valueOf(cmd), callId, param, string);
                callModule.handle(cmd, callId, param, string);
                break;

            default:
                log.w("callCB(cmd=%x, callId=%d, param=%x, string=%s) Unknown cmd", cmd, callId, param, string);
                break;
        }
    }

    @Keep
    synchronized void jni_audioCB(boolean started) {
        log.d("audioCB(start=%b)", started);
        // Audio start or stop is dropped when there is no current call.
        if (Preconditions.enforceCall(log, callModule.call)) {
            callModule.handleAudio(started);
        }
    }

    @Keep
    synchronized void jni_audioFrequencyCB(int frequency) {
        log.d("audioFrequencyCB(frequency=%d)", frequency);
        callModule.handleAudioFrequency(frequency);
    }

    @Keep
    synchronized void jni_audioFrameLengthCB(int value) {
        log.d("audioFrameLengthCB(frameLength=%d)", value);
        callModule.handleAudioFrameLength(value);
    }

    @Keep
    synchronized void jni_videoCB(int cmd, int param) {
        switch (cmd) {
            case Constants.Call.VIDEO_PROFILE:
                log.d("videoCB(cmd=%s, param=%s)", Constants.Call.valueOf(cmd), Constants.Profile.valueOf(param));
                callModule.handleVideoProfile(param);
                break;

            case Constants.Call.VIDEO_START:
            case Constants.Call.VIDEO_STOP:
                log.d("videoCB(cmd=%s, param=%s)", Constants.Call.valueOf(cmd), Constants.Direction.valueOf(param));
                callModule.handleVideoStartStop(cmd, param);
                break;

            default:
                log.w("videoCB(cmd=%x, param=%x) Unknown cmd", cmd, param);
                break;
        }
    }

    @Keep
    synchronized void jni_shareCB(int cmd, int param) {
        switch (cmd) {
            case Constants.Call.SHARE_START:
            case Constants.Call.SHARE_STOP:
                log.d("shareCB(cmd=%s, param=%s)", Constants.Call.valueOf(cmd), Constants.Direction.valueOf(param));
                callModule.handleShareStartStop(cmd, param);
                break;

            default:
                log.w("shareCB(cmd=%x, param=%x) Unknown cmd", cmd, param);
                break;
        }
    }

    @Keep
    synchronized void jni_participantsCB(int myselfId, @Nullable Participant[] participants) {
        if (log.d)
            log.d("participantsCB(userId=%d, participants=%s)", myselfId, Arrays.toString(participants));

        // Participant, participant-state and floor updates reach the conference module of the
        // current call and are dropped when no call exists.
        if (callModule.call != null) {
            callModule.call.conferenceModule.handleParticipants(myselfId, participants);
        }
    }

    @Keep
    synchronized void jni_participantCB(int id, boolean isDeafened, boolean isMuted, boolean isAdmin, boolean isSendingVideo, boolean isTalking, boolean isLocked) {
        if (log.d)
            log.d("participantCB(id=%d, isDeafened=%b, isMuted=%b, isAdmin=%b, isSendingVideo=%b, isTalking=%b, isLocked=%b", id, isDeafened, isMuted, isAdmin, isSendingVideo, isTalking, isLocked);

        if (callModule.call != null) {
            callModule.call.conferenceModule.handleParticipant(id, isDeafened, isMuted, isAdmin, isSendingVideo, isTalking, isLocked);
        }
    }

    @Keep
    synchronized void jni_floorCB(int[] floor) {
        if (log.d) log.d("floorCB(%s)", Arrays.toString(floor));

        if (callModule.call != null) {
            callModule.call.conferenceModule.handleFloor(floor);
        }
    }

    @Keep
    synchronized void jni_meetingpointCB(int cmd, int param, Object data) {
        // The param is logged through a different constant table for CONFIG and CONTROL, but both
        // carry the raw data object to the module.
        switch (cmd) {
            case Constants.MeetingPointEvent.CONFIG:
                log.d("meetingpointCB(cmd=%s, param=%s, data=%s)", Constants.MeetingPointEvent.valueOf(cmd), Constants.MeetingPointConfig.valueOf(param), String.valueOf(data));
                meetingPointModule.handleConfig(param, data);
                break;

            case Constants.MeetingPointEvent.CONTROL:
                log.d("meetingpointCB(cmd=%s, param=%s, data=%s)", Constants.MeetingPointEvent.valueOf(cmd), Constants.MeetingPointControl.valueOf(param), String.valueOf(data));
                meetingPointModule.handleControl(param, data);
                break;

            default:
                log.w("meetingpointCB(cmd=%x, param=%x, data=%s) Unknown cmd", cmd, param, String.valueOf(data));
                break;
        }
    }

    @Keep
    synchronized void jni_meetingpointErrorCB(int cmd, int action, String mpid, @Nullable String data) {
        switch (cmd) {
            case Constants.MeetingPointEvent.CONFIG:
                log.d("meetingpointErrorCB(cmd=%s, action=%s, mpid=%s, message=%s)", Constants.MeetingPointEvent.valueOf(cmd), Constants.MeetingPointAction.valueOf(action), mpid, data);
                meetingPointModule.handleError(cmd, action, mpid, data);
                break;

            case Constants.MeetingPointEvent.CONTROL:
                log.d("meetingpointErrorCB(cmd=%s, action=%s, mpid=%s, message=%s)", Constants.MeetingPointEvent.valueOf(cmd), Constants.MeetingPointAction.valueOf(action), mpid, data);
                meetingPointModule.handleError(cmd, action, mpid, data);
                break;

            // Unlike the other callbacks, an unknown command is still forwarded to handleError
            // after the warning.
            default:
                log.w("meetingpointErrorCB(cmd=%x, action=%x, mpid=%s, message=%s) Unknown cmd", cmd, action, mpid, data);
                meetingPointModule.handleError(cmd, action, mpid, data);
                break;
        }
    }

    @Keep
    synchronized void jni_pointerCB(float x, float y, int flag) {
        if (log.d) log.d("pointerCB(x=%.4f, y=%.4f, flag=%d)", x, y, flag);
        callModule.handlePointer(x, y, flag);
    }

    @Keep
    synchronized void jni_dataChannelCB(int id, String from, byte[] payload) {
        if (log.d)
            log.d("dataChannelCB(id=%d, uid=%s, payload=%s)", id, from, DataChannelModule.payloadToString(payload));
        dataChannelModule.handleOutBand(id, from, payload);
    }

    @Keep
    synchronized void jni_dataChannelInBandCB(byte[] payload) {
        if (log.d)
            log.d("dataChannelInbandCB(payload=%s)", DataChannelModule.payloadToString(payload));
        dataChannelModule.handleInBand(payload);
    }

    @Keep
    synchronized void jni_dataChannelAckCB(int sequence, int flag, String sender) {
        if (log.d) log.d("dataChannelAckCB(id=%d, flag=%d, uid=%s)", sequence, flag, sender);
        dataChannelModule.handleAck(sequence, flag, sender);
    }

    @Keep
    synchronized void jni_userRegistrationCB(int status, int length) {
        log.d("userRegistrationCB(status=%s, length=%d)", Constants.RegistrationStatus.valueOf(status), length);
        // Uses the user field directly, so a registration report arriving after teardown has
        // cleared the user would fail here.
        user.handleRegistration(status, length);
    }

    @Keep
    synchronized void jni_rosterCB(int index, int contacts) {
        log.d("rosterCB(delta=%d, rosterLength=%d)", index, contacts);
        presenceModule.handleRoster(index, contacts);
    }

    @Keep
    synchronized void jni_presenceCB(int index, int status, int total, String uid, boolean roster) {
        log.d("presenceCB(index=%d, value=%d, length=%d, uid=%s, isRoster=%b)", index, status, total, uid, roster);

        // A presence report without a uid is logged and skipped instead of reaching the presence
        // module.
        if (uid == null) {
            log.d("[uid] must not be null");
        } else {
            presenceModule.handlePresence(index, status, total, uid, roster);
        }
    }

    @Keep
    protected synchronized void jni_acdQueueCB(int index, int length) {
        log.d("acdPositionCB(index=%d, length=%d)", index, length);
        acdModule.handleQueue(index, length);
    }

    @Keep
    protected synchronized void jni_acdReadyCB(String uid) {
        log.d("acdReadyCB(uid=%s)", uid);
        acdModule.handleReady(uid);
    }

    /**
     * Builds the request URL: the index fills the placeholder, then the user's path is appended
     * with its leading slashes stripped. For index 2 and input "//rooms/a" the result is the
     * default URL with "hap2" ending in "mobile/rooms/a"; null or empty input leaves the default
     * URL.
     */
    @NonNull
    private static String generateHapFromUserInput(@Nullable String hapUserInput, int serverIndex) {
        // Generate default hap starting from index
        String hap = HAP_DEFAULT.replace(HAP_PATTERN, String.valueOf(serverIndex));

        if (!TextUtils.isEmpty(hapUserInput)) {
            // Use user input for hap path
            hap += hapUserInput.replaceAll("^/+", "");
        }
        return hap;
    }

    /**
     * Static and unsynchronized, called from native code with a server index. It performs a
     * blocking HTTP GET on the calling thread and returns the response body, or null when there is
     * no user, the status is not 2xx or an IOException occurs.
     */
    @Keep
    static String jni_getHap(int serverIndex) {
        String hap = null;
        User user = instance().user();

        if (user != null) {
            String hapUrl = generateHapFromUserInput(user.hap(), serverIndex);
            try {
                // Full request and response bodies are logged only when debug logging is on;
                // otherwise one line per request.
                HttpLoggingInterceptor logging = new HttpLoggingInterceptor()
                        .setLevel(log.d ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.BASIC);
                // A new client is built on every call, so no connection pool is kept between
                // lookups.
                OkHttpClient httpClient = new OkHttpClient.Builder()
                        .addInterceptor(logging)
                        .build();
                Request request = new Request.Builder()
                        .url(hapUrl)
                        .build();
                Response response = httpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    // The body is read once into a String, since an OkHttp body can be consumed
                    // only one time.
                    hap = response.body().string();
                    response.body().close();
                    // Stores the detected local address on the current user; the returned address
                    // is not used here.
                    detectIpAddress(hap);
                }

            } catch (IOException e) {
                e.printStackTrace();
                log.e("Error getHap(%s) %s", hapUrl, e.getLocalizedMessage());
            }
        }
        return hap;
    }

    private static final Pattern PATTERN_IP = Pattern.compile("<local.+addr=\"(.+?)\".*/>");

    private static String detectIpAddress(String hap) {
        if (!TextUtils.isEmpty(hap)) {
            // "." does not match line breaks by default, so newlines are turned into spaces to let
            // an element spread over several lines match.
            hap = hap.replaceAll("\n", " ");
            Matcher matcher = PATTERN_IP.matcher(hap);
            if (matcher.find()) {
                try {
                    String ip = matcher.group(1);
                    // Looks the user up again through the singleton, so the address goes to
                    // whichever user is current when the body is parsed.
                    User user = Rtcc.instance().user();
                    if (user != null) {
                        user.ip(ip);
                    }
                    return ip;
                } catch (IllegalStateException e) {
                }
            }
        }
        // Null when the body is empty or holds no matching element; the user's address is then
        // left unchanged.
        return null;
    }

    @Keep
    static String jni_getLocalIp() {
        return Utils.getLocalIp(log);
    }

    /**
     * Boundary between this class and the native library. JNI forwards each call unchanged to the
     * matching static method on Jni, and the constructor accepts another implementation in its
     * place.
     */
    public interface Native {
        Native JNI = new Native() {
            @Override
            public void connect(Rtcc rtcc, int version, int build, int revision) {
                Jni.nConnect(rtcc, version, build, revision);
            }

            @Override
            public void disconnect() {
                Jni.nDisconnect();
            }

            @Override
            public void disconnectEnd() {
                Jni.nDisconnectEnd();
            }

            @Override
            public void setStartupDetails(String api, String hardware, String os) {
                Jni.nSetStartupDetails(api, hardware, os);
            }

            @Override
            public void setOssData(String packageName, String hapBaseUrl) {
                Jni.nSetOssData(packageName, hapBaseUrl);
            }

            @Override
            public void setLoggerLevel(int valueFromLoggerLevel) {
                Jni.nSetLoggerLevel(valueFromLoggerLevel);
            }

            @Override
            public void authenticateInternal(String appid, String token, int type, int id) {
                Jni.nAuthenticateInternal(appid, token, type, id);
            }

            @Override
            public void authenticateExternal(String appid, String uid, String suffix, int type, int id) {
                Jni.nAuthenticateExternal(appid, uid, suffix, type, id);
            }

            @Override
            public void authenticateSixDigits(String appid, String pin, String suffix, int type, int id) {
                Jni.nAuthenticateSixDigits(appid, pin, suffix, type, id);
            }

            @Override
            public void goToBackground() {
                Jni.nGoToBackground();
            }

            @Override
            public void goToForeground() {
                Jni.nGoToForeground();
            }

            @Override
            public void brutalDisconnect() {
                Jni.nBrutalDisconnect();
            }
        };

        /**
         * The JNI implementation names these parameters version, build and revision; connect
         * passes 1, 12 and 0.
         */
        void connect(Rtcc rtcc, int major, int minor, int patch);

        void disconnect();

        void disconnectEnd();

        void setStartupDetails(String api, String hardware, String os);

        void setOssData(String packageName, String hapBaseUrl);

        void setLoggerLevel(int valueFromLoggerLevel);

        void authenticateInternal(String appid, String token, int type, int id);

        void authenticateExternal(String appid, String uid, String suffix, int type, int id);

        void authenticateSixDigits(String appid, String pin, String suffix, int type, int id);

        void goToBackground();

        void goToForeground();

        void brutalDisconnect();
    }
}
