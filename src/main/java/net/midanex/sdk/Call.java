/*
 * Call holds the state of one call: its id, key, type, status, parameters, timestamps, traffic
 * baseline, remote participant and the per-call audio, video, screenshare and conference modules
 * that its constructors build. Commands such as accept, deny, hangup and the internal start go to
 * the Native seam as Control values tagged with the call id. Native results come back through
 * created(), updateStatus() and updateSipId(), which update fields and post StatusEvent or
 * SipEvent on rtcc.bus. A hangup requested before created() assigns an id is kept in a flag and
 * carried out there. An ended status code records the end reason, end time and traffic, then end()
 * tears every module down and resets callModule.
 */
package net.midanex.sdk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.support.annotation.IntRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.format.DateUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import net.midanex.sdk.event.call.SipEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.internal.Constants;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.internal.RtccExceptions;
import net.midanex.sdk.internal.util.Utils;
import net.midanex.sdk.util.Logger;

public class Call {

    /**
     * Marks a call whose id has not yet been assigned by created(); hangup() checks for it to
     * decide whether STOP can be sent now or must wait.
     */
    public static final int UNDEFINED_ID = -1;

    /**
     * Immutable pair of local and remote scores; the 0–10 range is only an annotation, and no code
     * here checks it.
     */
    public static class QualityIndicator {

        @IntRange(from = 0, to = 10) public final int local;
        @IntRange(from = 0, to = 10) public final int remote;

        private QualityIndicator(final int local, final int remote) {
            this.local = local;
            this.remote = remote;
        }

        @SuppressWarnings("SameParameterValue")
        public static QualityIndicator create(final int local, final int remote) {
            return new QualityIndicator(local, remote);
        }
    }

    /**
     * Ordered log of timestamped samples, kept in insertion order rather than sorted by timestamp.
     */
    @SuppressWarnings("WeakerAccess")
    @Keep
    public static class StatsHistory {

        /**
         * The capacity of 100 only presizes the list; it grows past 100 entries as needed.
         */
        final List<Entry> entries = new ArrayList<>(100);

        @NonNull
        public List<Entry> entries() {
            return entries;
        }

        /**
         * Wraps the four values in an Nqi and appends it through add(), so it goes after every
         * earlier entry whatever its timestamp.
         */
        void addNqi(final int timestamp, final int localAudio, final int localVideo, final int remoteAudio, final int remoteVideo) {
            add(new Nqi(timestamp, localAudio, localVideo, remoteAudio, remoteVideo));
        }

        /**
         * Wraps the three rate values in an Fps entry and appends it after the existing entries.
         */
        void addFps(final int timestamp, final int gfps, final int sfps, final int rfps) {
            add(new Fps(timestamp, gfps, sfps, rfps));
        }

        public void add(Entry entry) {
            entries.add(entry);
        }

        @SuppressWarnings("unused")
        public static abstract class Entry {

            public final int timestamp;

            Entry(final int timestamp) {
                this.timestamp = timestamp;
            }
        }

        @SuppressWarnings("unused")
        public static class Nqi extends Entry {

            public final int localAudio;
            public final int localVideo;
            public final int remoteAudio;
            public final int remoteVideo;

            public Nqi(final int timestamp, final int localAudio, final int localVideo, final int remoteAudio, final int remoteVideo) {
                super(timestamp);
                this.localAudio = localAudio;
                this.localVideo = localVideo;
                this.remoteAudio = remoteAudio;
                this.remoteVideo = remoteVideo;
            }
        }

        @SuppressWarnings("unused")
        public static class Fps extends Entry {

            public final int gfps;
            public final int sfps;
            public final int rfps;

            public Fps(final int timestamp, final int gfps, final int sfps, final int rfps) {
                super(timestamp);
                this.gfps = gfps;
                this.sfps = sfps;
                this.rfps = rfps;
            }
        }
    }

    @SuppressWarnings("unused")
    public static class Traffic {

        @SuppressWarnings("WeakerAccess")
        public final long rx;

        @SuppressWarnings("WeakerAccess")
        public final long tx;

        /**
         * Absolute counters for the current UID; Call keeps one of these as the baseline taken
         * when the call object is constructed.
         */
        public Traffic() {
            final int uid = android.os.Process.myUid();
            rx = TrafficStats.getUidRxBytes(uid);
            tx = TrafficStats.getUidTxBytes(uid);
        }

        /**
         * Difference from a baseline: if initial.rx is 1,000 and the counter now reads 5,096, rx
         * is 4,096.
         */
        public Traffic(@NonNull final Traffic initial) {
            final int uid = android.os.Process.myUid();
            rx = TrafficStats.getUidRxBytes(uid) - initial.rx;
            tx = TrafficStats.getUidTxBytes(uid) - initial.tx;
        }

        @Override
        public String toString() {
            // Both values are shown through bytes2size, so zero or negative counts print as "0".
            return "Traffic{" +
                    "rx=" + bytes2size(rx) +
                    ", tx=" + bytes2size(tx) +
                    '}';
        }

        @SuppressWarnings("all")
        public static String bytes2size(final long size) {
            String retSize;
            if (size <= 0) {
                retSize = "0";
            } else {
                final String[] units = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
                final int digitGroup = (int) (Math.log10(size) / Math.log10(1024));
                // The pattern "#,##0.#" keeps at most one decimal digit and inserts grouping
                // separators, for example "1,023 B".
                retSize = new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroup)) + " " + units[digitGroup];
            }
            return retSize;
        }
    }

    @SuppressWarnings({"SpellCheckingInspection", "unused", "WeakerAccess"})
    public static class Stats {

        public long    timestamp;
        public long    audioPacketLossIn;
        public long    audioPacketMissed;
        public long    videoPacketLossIn;
        public float   videoRateIn;
        public float   videoRateOut;
        public long    videoIpThroughputIn;
        public long    videoIpThroughputOut;
        public int     videoWidthIn;
        public int     videoWidthOut;
        public int     videoHeightIn;
        public int     videoHeightOut;
        public int     videoJitterIn;
        public float   videoGrabRate;
        public int     cpu;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static class Parameters {

        // Values meant for uidType(int); the setter stores any int without checking it against
        // these two.
        public static final int     UID_TYPE_INTERNAL               = 0;
        public static final int     UID_TYPE_EXTERNAL               = 1;

        public static final boolean DEFAULT_AUDIO                   = true;
        public static final boolean DEFAULT_VIDEO                   = true;
        public static final int     DEFAULT_VIDEO_FRAMERATE         = 30;
        public static final boolean DEFAULT_CAMERA_FLASH            = false;
        public static final boolean DEFAULT_CAMERA_AUTOFOCUS        = true;
        public static final boolean DEFAULT_CAMERA_STABILIZATION    = true;
        public static final String  DEFAULT_CAMERA_EFFECT           = "none";
        public static final float   DEFAULT_CAMERA_ZOOM             = 0;
        public static final int     DEFAULT_UID_TYPE                = UID_TYPE_INTERNAL;

        private static String KEY_UID_TYPE                      = "uid.type";
        private static String KEY_VIDEO                         = "video";
        private static String KEY_AUDIO                         = "audio";
        private static String KEY_VIDEO_PROFILE                 = "video.profile";
        private static String KEY_VIDEO_FRAMERATE               = "video.framerate";
        private static String KEY_CAMERA_SOURCE                 = "camera.source";
        private static String KEY_CAMERA_FLASH                  = "camera.flash";
        private static String KEY_CAMERA_AUTOFOCUS              = "camera.autofocus";
        private static String KEY_CAMERA_STABILIZATION          = "camera.stabilization";
        private static String KEY_CAMERA_EFFECT                 = "camera.effect";
        private static String KEY_CAMERA_ZOOM                   = "camera.zoom";
        private static String KEY_SHARE_PROFILE                 = "share.profile";

        public final static VideoModule.Profile         DEFAULT_VIDEO_PROFILE           = VideoModule.Profile.VGA;
        // Evaluated once when the class is initialised: BACK when it is non-null, otherwise
        // whatever getFirstAvailable() returns at that moment.
        public final static VideoModule.CameraSource    DEFAULT_CAMERA_SOURCE           = VideoModule.CameraSource.BACK != null ? VideoModule.CameraSource.BACK :  VideoModule.CameraSource.getFirstAvailable();
        public final static ScreenshareModule.Profile   DEFAULT_SHARE_PROFILE           = ScreenshareModule.Profile.HD_1080;

        // Only store of parameter values; toString() and the copy constructor both work from this
        // one bundle.
        private final Bundle data = new Bundle();

        public Parameters() {}

        // A null argument gives an empty store, so every getter reports its default.
        public Parameters(@Nullable Parameters parameters) {
            if (parameters != null) {
                data.putAll(parameters.data);
            }
        }

        /**
         * Get the extras bundle for application specific data. It is created on first access.
         * @return The bundle belonging to these parameters.
         */
        @SuppressWarnings("WeakerAccess")
        @NonNull
        public Bundle extras() {
            // The nested bundle is stored under "extras" on first access, so changes made to the
            // returned bundle are visible in later extras() calls and in toString().
            final String key = "extras";
            Bundle bundle = data.getBundle(key);
            if (bundle == null) {
                bundle = new Bundle();
                data.putBundle(key, bundle);
            }
            return bundle;
        }

        /**
         * @return 0: UID_TYPE_INTERNAL, 1: UID_TYPE_EXTERNAL
         */
        @SuppressWarnings("WeakerAccess")
        public int uidType() {
            return data.getInt(KEY_UID_TYPE, DEFAULT_UID_TYPE);
        }

        /**
         * @param uidType UID_TYPE_INTERNAL (default) or UID_TYPE_EXTERNAL
         */
        @SuppressWarnings("WeakerAccess")
        public Parameters uidType(final int uidType) {
            data.putInt(KEY_UID_TYPE, uidType);
            return this;
        }

        public boolean video() {
            return data.getBoolean(KEY_VIDEO, DEFAULT_VIDEO);
        }

        public Parameters video(final boolean video) {
            data.putBoolean(KEY_VIDEO, video);
            return this;
        }

        public boolean audio() {
            return data.getBoolean(KEY_AUDIO, DEFAULT_AUDIO);
        }

        public Parameters audio(final boolean audio) {
            data.putBoolean(KEY_AUDIO, audio);
            return this;
        }

        public Parameters cameraSource(final VideoModule.CameraSource cameraSource) {
            // Stored as a Parcelable; the getter falls back to DEFAULT_CAMERA_SOURCE when the key
            // is absent or was set to null.
            data.putParcelable(KEY_CAMERA_SOURCE, cameraSource);
            return this;
        }

        public VideoModule.CameraSource cameraSource() {
            final VideoModule.CameraSource cameraSource = data.getParcelable(KEY_CAMERA_SOURCE);
            return cameraSource != null ? cameraSource : DEFAULT_CAMERA_SOURCE;
        }

        public Parameters videoProfile(final VideoModule.Profile profile) {
            data.putSerializable(KEY_VIDEO_PROFILE, profile);
            return this;
        }

        public VideoModule.Profile videoProfile() {
            // Read with get() and a cast. Only videoProfile(Profile) writes this key, so the cast
            // matches, and an unset or null value yields DEFAULT_VIDEO_PROFILE.
            final VideoModule.Profile profile = (VideoModule.Profile) data.get(KEY_VIDEO_PROFILE);
            return profile != null ? profile : DEFAULT_VIDEO_PROFILE;
        }

        public Parameters videoFramerate(final int framerate) {
            data.putInt(KEY_VIDEO_FRAMERATE, framerate);
            return this;
        }

        public int videoFramerate() {
            return data.getInt(KEY_VIDEO_FRAMERATE, DEFAULT_VIDEO_FRAMERATE);
        }

        public Parameters cameraFlash(final boolean cameraFlash) {
            data.putBoolean(KEY_CAMERA_FLASH, cameraFlash);
            return this;
        }

        public boolean cameraFlash() {
            return data.getBoolean(KEY_CAMERA_FLASH, DEFAULT_CAMERA_FLASH);
        }

        public Parameters cameraAutofocus(final boolean cameraAutofocus) {
            data.putBoolean(KEY_CAMERA_AUTOFOCUS, cameraAutofocus);
            return this;
        }

        public boolean cameraAutofocus() {
            return data.getBoolean(KEY_CAMERA_AUTOFOCUS, DEFAULT_CAMERA_AUTOFOCUS);
        }

        public Parameters cameraStabilization(final boolean cameraStabilization) {
            data.putBoolean(KEY_CAMERA_STABILIZATION, cameraStabilization);
            return this;
        }

        public boolean cameraStabilization() {
            return data.getBoolean(KEY_CAMERA_STABILIZATION, DEFAULT_CAMERA_STABILIZATION);
        }

        public Parameters cameraEffect(final String cameraEffect) {
            data.putString(KEY_CAMERA_EFFECT, cameraEffect);
            return this;
        }

        public String cameraEffect() {
            // Bundle.getString with a default also returns the default when null was stored
            // explicitly, so cameraEffect(null) reads back as "none".
            return data.getString(KEY_CAMERA_EFFECT, DEFAULT_CAMERA_EFFECT);
        }

        public Parameters cameraZoom(final float cameraZoom) {
            data.putFloat(KEY_CAMERA_ZOOM, cameraZoom);
            return this;
        }

        public float cameraZoom() {
            return data.getFloat(KEY_CAMERA_ZOOM, DEFAULT_CAMERA_ZOOM);
        }

        public Parameters shareProfile(final ScreenshareModule.Profile shareProfile) {
            data.putSerializable(KEY_SHARE_PROFILE, shareProfile);
            return this;
        }

        public ScreenshareModule.Profile shareProfile() {
            // Same pattern as videoProfile(): only shareProfile(Profile) writes this key, and null
            // falls back to DEFAULT_SHARE_PROFILE.
            final ScreenshareModule.Profile shareProfile = (ScreenshareModule.Profile) data.get(KEY_SHARE_PROFILE);
            return shareProfile != null ? shareProfile : DEFAULT_SHARE_PROFILE;
        }

        @Override
        public String toString() {
            // Shows the raw bundle, including any extras bundle created so far.
            return data.toString();
        }
    }

    /**
     * Call commands for the native layer; each constant carries the int code that Native.JNI sends
     * in place of the enum itself.
     */
    enum Control {

        START(16640),
        STARTNOVIDEO(16880),
        STOP(16896),
        STARTVIDEO(17152),
        STOPVIDEO(17408),
        JOIN(17664),
        SWITCH(17920),
        PROFILESD(18176),
        PROFILEMD(18432),
        PROFILEHD(18688),
        LOCKPROFILE(18816),
        UNLOCKPROFILE(18832),
        HOLD(18944),
        RESUME(19200),
        STARTSHARE(19456),
        STOPSHARE(19712),
        STOPRECORD(20027),
        PAUSERECORD(20028),
        RESUMERECORD(20029),
        BOOKMARK(20030);

        private final int value;

        Control(int event) {
            this.value = event;
        }
    }

    interface Native {
        void control(@NonNull Control ctrl, int callId);
        void getStats(@NonNull Stats stats);
        @Nullable QualityIndicator qualityIndicator();

        void setNetworkInfo(@NonNull String type, String carrier);

        Native JNI = new Native() {
            @Override
            public void control(@NonNull final Control ctrl, final int callId) {
                // The native side receives ctrl.value, not the ordinal, so reordering the
                // constants changes nothing but editing a value changes the code that is sent.
                Jni.nSendCallControl(ctrl.value, callId);
            }

            @Override
            public void getStats(@NonNull final Stats stats) {
                Jni.nGetCallStats(stats);
            }

            @Override
            public void setNetworkInfo(@NonNull final String type, final String carrier) {
                Jni.nSetNetworkInfo(type, carrier);
            }

            @Nullable
            @Override
            public QualityIndicator qualityIndicator() {
                return Jni.nGetCallQualityIndicator();
            }
        };
    }

    private final Logger                log = Logger.CALL;
    @NonNull  private final Rtcc        rtcc;
    @NonNull  final CallModule          callModule;
    @NonNull  final AudioModule         audioModule;
    @NonNull  final VideoModule         videoModule;
    @NonNull  final ScreenshareModule   screenshareModule;
    @NonNull  final ConferenceModule    conferenceModule;
    @NonNull  final Sink.Video          videoSink;
    @NonNull  final Sink.Screenshare      screenshareSink;
    @NonNull  final FrameFetcher        frameFetcher;
    @NonNull  final Native              nativeInterface;

    /** The call id, {@link #UNDEFINED_ID} until the call is created. */
    int         id = UNDEFINED_ID;
    /**
     * Given by the inbound and outgoing constructors and replaced by the uid passed to created().
     */
    @NonNull    String    key;
    /**
     * Starts at CREATING; in this class only updateStatus() assigns a new value, and it posts a
     * StatusEvent each time it does.
     */
    @NonNull    Status      status          = Status.CREATING;
    @NonNull    Type        type            = Type.UNKNOWN;
    @Nullable   String      sipId;
    @NonNull    Parameters  parameters      = new Parameters();

    /**
     * Set by deny() and hangup(). created() reads it to send STOP instead of starting, and
     * updateStatus() reads it to report LOCAL_ENDED as LOCAL rather than UNEXPECTED.
     */
    private boolean               hasRequestedHangup;
    private BroadcastReceiver     connectivityReceiver;
    /**
     * Baseline captured by the field initializer when the Call object is constructed; traffic()
     * and the end-of-call snapshot are measured against it.
     */
    @NonNull    private Traffic   referenceTraffic    = new Traffic();
    /**
     * Set once an ended status arrives, freezing the byte counts; until then traffic() computes a
     * fresh difference on every call.
     */
    @Nullable   private Traffic   traffic;
    private final long            startTimestamp      = System.currentTimeMillis();
    /**
     * Zero means the call never became active, which makes activeDuration() return 0.
     */
    private long                  activeTimestamp     = 0;
    /**
     * Zero while the call is running, so both duration methods measure up to the current time.
     */
    private long                  endTimestamp        = 0;
    @NonNull    private RemoteType  remoteType          = RemoteType.UNKNOWN;
    @Nullable   private EndReason   endReason;

    @Nullable   private Participant participant;

    @VisibleForTesting
    Call(@NonNull Rtcc rtcc, @NonNull CallModule callModule,
         @NonNull AudioModule audioModule,
         @NonNull VideoModule videoModule, @NonNull ScreenshareModule screenshareModule,
         @NonNull ConferenceModule conferenceModule,
         @NonNull Sink.Video videoSink, @NonNull Sink.Screenshare screenshareSink,
         @NonNull FrameFetcher frameFetcher,
         @NonNull Native nativeInterface) {
        this.rtcc = rtcc;
        this.callModule = callModule;
        this.audioModule = audioModule;
        this.videoModule = videoModule;
        this.screenshareModule = screenshareModule;
        this.conferenceModule = conferenceModule;
        this.videoSink = videoSink;
        this.screenshareSink = screenshareSink;
        this.frameFetcher = frameFetcher;
        this.nativeInterface = nativeInterface;
    }

    /**
     * Inbound call: id and key are known from the start and type is CALL_INBOUND, so created() is
     * not needed to obtain an id and accept() starts the call.
     */
    Call(@NonNull Rtcc rtcc, @NonNull CallModule callModule, @NonNull Native nativeInterface, int id, @NonNull String key) {
        this.rtcc                       = rtcc;
        this.callModule                 = callModule;
        this.nativeInterface            = nativeInterface;
        this.key                        = key;
        this.id                         = id;
        type                            = Type.CALL_INBOUND;

        videoSink                       = new Sink.Video(rtcc, this);
        screenshareSink                 = new Sink.Screenshare(rtcc, this);
        // frameFetcher is built before the video and screenshare modules because both take it as a
        // constructor argument.
        frameFetcher                    = new FrameFetcher(this);
        videoModule                     = new VideoModule(rtcc, this, frameFetcher);
        screenshareModule               = new ScreenshareModule(rtcc, this, ScreenshareModule.Native.JNI, frameFetcher);
        audioModule                     = new AudioModule(rtcc, this, AudioModule.Native.JNI);
        conferenceModule                = new ConferenceModule(rtcc, this, ConferenceModule.Native.JNI);

        // Posted last, after every module is assigned, so listeners receiving the CREATING event
        // see a fully built call.
        this.rtcc.bus.post(new StatusEvent(this, status));
    }

    @SuppressWarnings("all")
    Call(@NonNull Rtcc rtcc, @NonNull CallModule callModule, @NonNull Native nativeInterface, @NonNull String key, @NonNull Type type, @Nullable Parameters parameters) {
        this.rtcc                       = rtcc;
        this.callModule                 = callModule;
        this.nativeInterface            = nativeInterface;
        this.key                        = key;
        this.parameters                 = new Parameters(parameters);
        this.type                       = type;

        videoSink                       = new Sink.Video(rtcc, this);
        screenshareSink                 = new Sink.Screenshare(rtcc, this);
        frameFetcher                    = new FrameFetcher(this);
        videoModule                     = new VideoModule(rtcc, this, frameFetcher);
        screenshareModule               = new ScreenshareModule(rtcc, this, ScreenshareModule.Native.JNI, frameFetcher);
        audioModule                     = new AudioModule(rtcc, this, AudioModule.Native.JNI);
        conferenceModule                = new ConferenceModule(rtcc, this, ConferenceModule.Native.JNI);

        this.rtcc.bus.post(new StatusEvent(this, status));
    }

    /**
     * Runs when the native side has created the call. It acts only if
     * Preconditions.enforceCallStatus accepts CREATING, then stores the id and uses uid as the new
     * key. A conference attendee that comes back with type PHONE becomes CALL_OUTBOUND, so
     * isConference() turns false and a remote participant is created. The call is then stopped or
     * started.
     */
    void created(final int id, final int overridingType, final String uid) {
        if (Preconditions.enforceCallStatus(log, this, Status.CREATING)) {
            this.id = id;
            this.key = uid;
            // An attendee call without a conference falls back to a plain outbound call
            if (type == Type.CONFERENCE_ATTENDEE && overridingType == Constants.CallType.PHONE) {
                type = Type.CALL_OUTBOUND;
            }
            // Conference calls get no single remote participant here, so participant() stays null
            // for them.
            if (!isConference()) {
                participant = Participant.createRemote(rtcc, this, uid);
            }
            // A hangup() made while the id was still UNDEFINED_ID only set the flag; now that an
            // id exists, STOP is sent instead of starting the call.
            if (hasRequestedHangup) {
                log.d("Call created, but hangup was requested before");
                nativeInterface.control(Control.STOP, id);
            } else {
                // Inbound calls are not started here; they wait for accept().
                if (type == Type.CALL_OUTBOUND || type == Type.CONFERENCE_ATTENDEE || type == Type.CONFERENCE_HOST) {
                    startInternal();
                }
            }
        }
    }

    @NonNull
    public Rtcc rtcc() {
        return rtcc;
    }

    /** The call id, or {@link #UNDEFINED_ID} if the call is not yet created. */
    public int id() {
        return id;
    }

    @Nullable
    public String key() {
        return key;
    }

    @NonNull
    public Type type() { return type; }

    @NonNull
    public Status status() { return status; }

    /**
     * Maps a native status code to Status and posts a StatusEvent only when the mapped value
     * differs from the current one, so a repeated RINGING posts once. Plain ACTIVE is ignored and
     * waits for ACTIVE_WEBRTC or ACTIVE_DRIVER, which also set remoteType. Unknown codes are
     * logged and return without touching any state.
     */
    void updateStatus(final int status) {
        if (log.d) log.d("updateStatus(status=%s)", Constants.CallStatus.valueOf(status));
        Status newStatus = null;
        switch (status) {
            case Constants.CallStatus.PROCEEDING:
                newStatus = Status.PROCEEDING;
                break;
            case Constants.CallStatus.RINGING:
                newStatus = Status.RINGING;
                break;
            case Constants.CallStatus.ACTIVE:
                log.d("Waiting for secondary ACTIVE callback");
                break;
            case Constants.CallStatus.ACTIVE_WEBRTC:
            case Constants.CallStatus.ACTIVE_DRIVER:
                if (status == Constants.CallStatus.ACTIVE_WEBRTC) remoteType = RemoteType.WEBRTC;
                if (status == Constants.CallStatus.ACTIVE_DRIVER) remoteType = RemoteType.DRIVER;
                newStatus = Status.ACTIVE;
                // The activation time is recorded before the network info is sent and the
                // connectivity receiver is registered.
                activeTimestamp = System.currentTimeMillis();
                updateNetworkInfo();
                registerConnectivityReceiver();
                break;
            case Constants.CallStatus.ENDED:
            case Constants.CallStatus.LOCAL_ENDED:
            case Constants.CallStatus.DEAD_PARTY:
                newStatus = Status.ENDED;
                switch (status) {
                    case Constants.CallStatus.ENDED:     endReason = EndReason.REMOTE; break;
                    // A locally ended call counts as LOCAL only if deny() or hangup() set the flag
                    // first; otherwise it is UNEXPECTED.
                    case Constants.CallStatus.LOCAL_ENDED:     endReason = hasRequestedHangup ? EndReason.LOCAL : EndReason.UNEXPECTED; break;
                    case Constants.CallStatus.DEAD_PARTY:     endReason = EndReason.DEAD_PARTY; break;
                    default:        endReason = EndReason.UNEXPECTED; break;
                }
                // endTimestamp and traffic are set before log.i(toString()), so the logged line
                // shows the final durations and frozen traffic.
                endTimestamp = System.currentTimeMillis();
                traffic = new Traffic(referenceTraffic);
                log.i(toString());
                // end() runs before the ENDED StatusEvent is posted, so listeners receive it after
                // the modules are torn down and participant is null.
                end();
                break;
            default:
                log.i("updateStatus(status=%s) Unknown status", status);
                return;
        }
        if (newStatus != null && newStatus != this.status) {
            this.status = newStatus;
            rtcc.bus.post(new StatusEvent(this, newStatus));
        }
    }

    /**
     * Creates a receiver for CONNECTIVITY_ACTION broadcasts. It starts lastType from the active
     * network (-1 when there is none) and updates lastType only on broadcasts where a network is
     * connected or connecting.
     */
    private void registerConnectivityReceiver() {
        connectivityReceiver = new BroadcastReceiver() {
            private int lastType = getCurrentType();

            private int getCurrentType() {
                final ConnectivityManager cm = (ConnectivityManager) rtcc.context().getSystemService(Context.CONNECTIVITY_SERVICE);
                @SuppressLint("MissingPermission") final NetworkInfo info = cm.getActiveNetworkInfo();
                return info != null ? info.getType() : -1;
            }

            @Override
            public void onReceive(final Context context, final Intent intent) {
                final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                @SuppressLint("MissingPermission") final NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null && info.isConnectedOrConnecting()) {
                    log.d(info.toString());
                    int currentType = info.getType(); // ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, ...
                    if (lastType != ConnectivityManager.TYPE_WIFI) {
                        if (currentType == ConnectivityManager.TYPE_WIFI) {
                            // called when switching from MOBILE (or whatever connection) to WIFI but NOT if WIFI is already connected
                        }
                    }
                    lastType = currentType;
                }
            }
        };
        // Registered on rtcc.context(); end() unregisters it from the same context and clears the
        // field.
        rtcc.context().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Reads the network type and carrier through Utils and hands both to the native layer; it is
     * called each time an active status code arrives.
     */
    private void updateNetworkInfo() {
        final String type = Utils.networkType(rtcc.context()).value;
        final String carrier = Utils.networkCarrier(rtcc.context());
        log.i("updateNetworkInfo(type:%s, carrier:%s)", type, carrier);
        nativeInterface.setNetworkInfo(type, carrier);
    }

    /**
     * @return Time passed since initial creation of this call (milliseconds).
     */
    public long duration() {
        // Measured from object construction, not from activation. For example, a start at 10,000
        // and an end at 70,000 give 60,000 ms, while a call that has not ended uses the current
        // time.
        return (endTimestamp != 0 ? endTimestamp : System.currentTimeMillis()) - startTimestamp;
    }

    /**
     * @return Time passed since callback ACTIVE occurred (milliseconds)
     */
    public long activeDuration() {
        // Returns 0 until an active code sets activeTimestamp. For example, active at 20,000 with
        // the clock at 50,000 gives 30,000 ms.
        return activeTimestamp != 0 ? (endTimestamp != 0 ? endTimestamp : System.currentTimeMillis()) - activeTimestamp : 0;
    }

    @Nullable
    public String sipId() { return sipId; }

    /**
     * Posts a SipEvent on every call, even when the id is unchanged or null.
     */
    void updateSipId(String sipId) {
        this.sipId = sipId;
        rtcc.bus.post(new SipEvent(this, this.sipId));
    }

    @NonNull
    public RemoteType remoteType() {
        return remoteType;
    }

    @SuppressWarnings("unused")
    @Nullable //only if status == ENDED
    public EndReason endReason() {
        return endReason;
    }

    @Nullable
    public Participant participant() { return participant; }

    @SuppressWarnings("WeakerAccess")
    public boolean isConference() { return type == Type.CONFERENCE_HOST || type == Type.CONFERENCE_ATTENDEE; }

    public void accept() {
        if (log.d) log.d("accept()");
        // Accepts with fresh default parameters, so video is on and the START command is used.
        _accept(new Parameters());
    }

    public void accept(final Parameters parameters) {
        if (log.d) log.d("accept(parameters=%s)", parameters);
        // Null is rejected by throwing here rather than being treated as defaults.
        if (parameters == null) throw RtccExceptions.newNullPointerException("[parameters] must not be null");
        _accept(parameters);
    }

    /**
     * Requires Rtcc CONNECTED and call status RINGING. It keeps a copy of the parameters and
     * starts with START or STARTNOVIDEO depending on video().
     */
    private void _accept(@NonNull final Parameters parameters) {
        if (Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) &&
                Preconditions.enforceCallStatus(log, this, Status.RINGING)) {
            this.parameters = new Parameters(parameters);
            startInternal();
        }
    }

    public void deny() {
        log.d("deny()");
        // Also allowed while Rtcc is NETWORK_LOST, but only for a ringing call. The flag is set
        // before STOP so the later LOCAL_ENDED code is reported as LOCAL.
        if (Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED, Rtcc.Status.NETWORK_LOST) &&
                Preconditions.enforceCallStatus(log, this, Status.RINGING)) {
            hasRequestedHangup = true;
            nativeInterface.control(Control.STOP, id);
        }
    }

    public void hangup() {
        log.d("hangup()");
        // Accepts any status from CREATING through ACTIVE. When no id exists yet, only the flag is
        // set and created() sends STOP once it gets one.
        if (Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED, Rtcc.Status.NETWORK_LOST) &&
                Preconditions.enforceCallStatus(log, this, Status.CREATING, Status.PROCEEDING, Status.RINGING, Status.ACTIVE)) {
            hasRequestedHangup = true;
            if (id == UNDEFINED_ID) {
                log.d("Call not yet created, requesting hangup on next status");
            } else {
                nativeInterface.control(Control.STOP, id);
            }
        }
    }

    /**
     * Only the video flag decides between the two start commands; the audio flag is not read here.
     */
    private void startInternal() {
        if (parameters.video()) {
            nativeInterface.control(Control.START, id);
        } else {
            nativeInterface.control(Control.STARTNOVIDEO, id);
        }
    }

    @NonNull
    public Parameters parameters() {
        return parameters;
    }

    @NonNull
    public VideoModule video() {
        return videoModule;
    }

    @NonNull
    public ScreenshareModule screenshare() {
        return screenshareModule;
    }

    @NonNull
    public AudioModule audio() { return audioModule; }

    @NonNull
    public ConferenceModule conference() {
        return conferenceModule;
    }

    /** Retrieve the call statistics immediately. */
    @SuppressWarnings("unused")
    @NonNull
    public Stats stats() {
        // The timestamp is set before the native fill, so it marks the moment of the request.
        final Stats stats = new Stats();
        stats.timestamp = System.currentTimeMillis();
        nativeInterface.getStats(stats);
        return stats;
    }

    /**
     * Releases per-call resources. The null checks skip a participant or receiver that was never
     * set up, for example the receiver of a call that never became active. callModule.reset() runs
     * last, after every module, sink and the frame fetcher are torn down.
     */
    void end() {
        if (participant != null) {
            participant.teardown();
            participant = null;
        }
        if (connectivityReceiver != null) {
            rtcc.context().unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        conferenceModule.teardown();
        videoModule.teardown();
        screenshareModule.teardown();
        audioModule.teardown();
        videoSink.teardown();
        screenshareSink.teardown();
        frameFetcher.teardown();
        callModule.reset();
    }

    @SuppressWarnings("unused")
    public Traffic traffic() {
        // After the call ends this returns the frozen snapshot; before that, each call reads the
        // counters again.
        return traffic != null ? traffic : new Traffic(referenceTraffic);
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    @Nullable
    public QualityIndicator qualityIndicator() {
        // Returns null unless Preconditions.enforceCallStatus accepts ACTIVE; otherwise it returns
        // whatever the native layer reports, which may itself be null.
        return !Preconditions.enforceCallStatus(log, this, Status.ACTIVE) ? null : nativeInterface.qualityIndicator();
    }

    @Override
    public String toString() {
        //noinspection StringBufferReplaceableByString
        final StringBuilder sb = new StringBuilder();
        sb.append("Call");
        sb.append("{id=").append(id);
        sb.append(", key='").append(key).append('\'');
        sb.append(", status=").append(status);
        sb.append(", type=").append(type);
        sb.append(", sipId='").append(sipId).append('\'');
        sb.append(", remoteType=").append(remoteType);
        sb.append(", endReason=").append(endReason);
        sb.append(", traffic=").append(traffic());
        // Durations are converted to whole seconds for formatElapsedTime, so 125,000 ms prints as
        // "02:05".
        sb.append(", duration=").append(DateUtils.formatElapsedTime(duration() / 1000));
        sb.append(", activeDuration=").append(DateUtils.formatElapsedTime(activeDuration() / 1000));
        sb.append('}');
        return sb.toString();
    }

    @SuppressWarnings("unused")
    public enum Type { UNKNOWN, CALL_OUTBOUND, CALL_INBOUND, CONFERENCE_HOST, CONFERENCE_ATTENDEE }

    /**
     * Set only by updateStatus(), apart from the initial CREATING; ACTIVE comes only from the
     * ACTIVE_WEBRTC and ACTIVE_DRIVER codes.
     */
    @SuppressWarnings("unused")
    public enum Status { CREATING, RINGING, PROCEEDING, ACTIVE, ENDED }

    /**
     * Filled in by updateStatus() from the ended code: ENDED gives REMOTE, DEAD_PARTY gives
     * DEAD_PARTY, and LOCAL_ENDED gives LOCAL or UNEXPECTED.
     */
    @SuppressWarnings("unused")
    public enum EndReason { LOCAL, REMOTE, DEAD_PARTY, UNEXPECTED }

    /**
     * Stays UNKNOWN until an ACTIVE_WEBRTC or ACTIVE_DRIVER status code arrives.
     */
    @SuppressWarnings("unused")
    public enum RemoteType { UNKNOWN, WEBRTC, DRIVER }
}
