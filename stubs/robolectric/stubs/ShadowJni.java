/*
 * Stand-in for libRtcc.so, the proprietary native media engine behind net.midanex.sdk.Jni, which can't be had here.
 * A Robolectric shadow of Jni (robolectric.properties: instrumentedPackages=net.midanex.sdk, shadows=stubs.ShadowJni):
 * it answers the SDK as the engine would, through the SDK's own callbacks (Rtcc.jni_*, FrameCache.acquire,
 * Participant.createTemporary, the MeetingPoint.Data* constructors, Call.QualityIndicator.create, Call.Stats), with the
 * codes of net.midanex.sdk.internal.Constants, from one engine thread working through a queue. It makes no network call:
 * its media cloud (users, meeting points, rosters, presence, ACD) lives in memory, holding from the start the meeting
 * points of the cloud stand-in's conferences (cloud-data.json), and every remote party is a loopback
 * peer that answers, joins and acks, and sends back the video and share frames the local producers push.
 * Tests play the remote party through the public static methods at the end.
 */
package stubs;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import net.midanex.sdk.FrameCache;
import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.Participant;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.internal.Constants;
import net.midanex.sdk.internal.Constants.CallStatus;
import net.midanex.sdk.internal.Constants.CallType;
import net.midanex.sdk.internal.Constants.ConnectionStatus;
import net.midanex.sdk.internal.Constants.Direction;
import net.midanex.sdk.internal.Constants.MeetingPointAction;
import net.midanex.sdk.internal.Constants.MeetingPointConfig;
import net.midanex.sdk.internal.Constants.MeetingPointControl;
import net.midanex.sdk.internal.Constants.MeetingPointEvent;
import net.midanex.sdk.internal.Constants.RegistrationStatus;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Implements(className = "net.midanex.sdk.Jni")
public class ShadowJni {

    private static final String TAG = "RtccEngine";
    /** The media platform of this engine, as nGetRealTimePlatformName names it. */
    private static final String PLATFORM = "loopback";
    private static final String MEETING_URL = "https://mp.media-cloud.example/";
    // Call.Control, ConferenceModule.Control and Participant.Control codes, as the SDK sends them.
    private static final int START = 0x4100, START_NO_VIDEO = 0x41F0, STOP = 0x4200, START_VIDEO = 0x4300,
            STOP_VIDEO = 0x4400, START_SHARE = 0x4C00, STOP_SHARE = 0x4D00, STOP_RECORD = 20027, PAUSE_RECORD = 20028,
            RESUME_RECORD = 20029;
    private static final int MUTE_ALL = 38, UNMUTE_ALL = 39, MUTE = 42, UNMUTE = 43, DEAFEN = 44, UNDEAFEN = 45,
            KICK = 46, DEAFEN_ALL = 51, UNDEAFEN_ALL = 52, LOCK_SPEAKER = 53, UNLOCK_SPEAKER = 54;
    private static final int FORMAT_RGB = 1, FORMAT_YUV = 2;
    /** Opus at 48 kHz in 20 ms frames. */
    private static final int AUDIO_RATE = 48000, AUDIO_FRAME_MS = 20;
    /** Frames reach the fetchers under the active speaker's frame id. */
    private static final int SPEAKER_FRAME = 4096;
    /** The participant id of the local user in a conference; the peers' ids follow. */
    private static final int MYSELF = 1;
    /** Time an ACD agent takes to pick the request at the head of the queue up. */
    private static final int ACD_PICKUP_MS = 100;

    private static ScheduledExecutorService engine = newEngine();
    /** Engine steps queued and not yet run, see {@link #idle()}. */
    private static int pending;
    /** Callbacks a step produced, made on the engine thread once the step has released the engine lock. */
    private static final List<Object[]> outbox = new ArrayList<>();

    private static Rtcc rtcc;
    private static boolean networkDown;
    private static int logLevel = Log.WARN;
    private static int deadPartySecs = 30;
    /** Every ACD agent is busy: queued requests wait until one calls in. */
    private static boolean acdBusy;
    /** Settings the SDK hands down, kept as the engine would. */
    private static final Map<String, String> settings = new HashMap<>();
    /** The signed-in user and its session, null while no one is signed in. */
    private static String uid, sid;
    private static final Map<String, String> names = new HashMap<>();
    private static final Map<String, Integer> presence = new HashMap<>();
    private static final Map<String, Set<String>> rosters = new HashMap<>();
    private static final Map<String, Mp> meetingPoints = new HashMap<>();
    /** What the remote parties received: "inband PEER PAYLOAD", "oob UID ID PAYLOAD", "ack UID SEQ FLAG". */
    private static final List<String> received = new ArrayList<>();
    /** The signed-in user's ACD request, while it waits in the queue. */
    private static Object acdRequest;
    /** The media cloud's ACD queue: the requests waiting for an agent, in order (other callers' are their uids). */
    private static final List<Object> acdQueue = new ArrayList<>();
    private static Link call;
    private static int lastCallId;
    /** The last video and share frames the local producers pushed. */
    private static Picture video, share;

    static {
        holdConferences();
    }

    /** The call in progress, as the engine sees it. */
    private static final class Link {
        final int id = ++lastCallId, type;
        final String peer;
        final boolean inbound;
        final Mp mp;
        final List<Peer> peers = new ArrayList<>();
        boolean active, video;
        long since, bytesOut, bytesIn;
        int sent, got, widthOut, heightOut, widthIn, heightIn, profile = Integer.MIN_VALUE;

        Link(int type, String peer, boolean inbound, Mp mp) {
            this.type = type;
            this.peer = peer;
            this.inbound = inbound;
            this.mp = mp;
        }
    }

    /** A remote participant of a conference. */
    private static final class Peer {
        final int id;
        final String uid;
        boolean deaf, mute, locked;

        Peer(int id, String uid) {
            this.id = id;
            this.uid = uid;
        }
    }

    private static final class Mp {
        final String id, host;
        int type, start, end, lock = MeetingPointControl.DEFAULT;
        String title, location;
        final Set<String> requests = new LinkedHashSet<>(), joined = new LinkedHashSet<>();

        Mp(String id, String host) {
            this.id = id;
            this.host = host;
        }
    }

    /** An upright frame: ARGB pixels turned clockwise by the orientation the producer gave. */
    private static final class Picture {
        final int[] argb;
        final int width, height;
        boolean fetched;

        Picture(int[] src, int w, int h, int degrees) {
            final boolean turned = degrees == 90 || degrees == 270;
            width = turned ? h : w;
            height = turned ? w : h;
            argb = new int[w * h];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int sx = x, sy = y;
                    if (degrees == 90) { sx = y; sy = h - 1 - x; }
                    else if (degrees == 180) { sx = w - 1 - x; sy = h - 1 - y; }
                    else if (degrees == 270) { sx = w - 1 - y; sy = x; }
                    argb[y * width + x] = src[sy * w + sx];
                }
            }
        }
    }

    // region connection

    @Implementation
    protected static synchronized void nConnect(Rtcc rtcc, int major, int minor, int patch) {
        ShadowJni.rtcc = rtcc;
        keep("version", major + "." + minor + "." + patch);
    }

    @Implementation
    protected static void nSetStartupDetails(String api, String hardware, String os) { keep("startup", api + " " + hardware + " " + os); }

    /** The last step of Rtcc.connect: with the HAP base URL the engine looks its servers up and connects. */
    @Implementation
    protected static synchronized void nSetOssData(String packageName, String hapBaseUrl) {
        keep("oss", packageName + " " + hapBaseUrl);
        final boolean offline = networkDown || !deviceOnline(rtcc.context());
        post(() -> {
            if (offline) {
                status(ConnectionStatus.HAP_ERROR, null);
            } else {
                status(ConnectionStatus.CONNECTED, null);
                status(ConnectionStatus.SPEEDTEST_OK, null);
            }
        });
    }

    /** The engine has no directory to look a token up in: the user it stands for is named from the token. */
    @Implementation
    protected static void nAuthenticateInternal(String appid, String token, int deviceType, int installId) {
        signIn(appid, token, appid + "-" + Integer.toHexString(token.hashCode()));
    }

    /** An external user is known to the media cloud by its uid and suffix, as the SDK addresses one: _uid_suffix. */
    @Implementation
    protected static void nAuthenticateExternal(String appid, String uid, String suffix, int deviceType, int installId) {
        signIn(appid, uid, "_" + uid + "_" + suffix);
    }

    @Implementation
    protected static void nAuthenticateSixDigits(String appid, String pin, String suffix, int deviceType, int installId) { signIn(appid, pin, pin); }

    private static synchronized void signIn(String appid, String credential, String user) {
        post(() -> {
            if (appid.isEmpty() || credential.isEmpty()) {
                send("jni_eventCB", Constants.Event.AUTHENTICATION_NEEDED, 0, null);
                return;
            }
            uid = user;
            sid = randomId(16);
            status(ConnectionStatus.AUTHENTICATED, null);
            register();
        });
    }

    /** SIP registration, with the display name the cloud knows (none at first: the SDK then sends its own). */
    private static void register() {
        status(ConnectionStatus.SIP_OK, names.get(uid));
        send("jni_userRegistrationCB", RegistrationStatus.REGISTERED, roster().size());
    }

    @Implementation
    protected static synchronized void nDisconnect() {
        post(() -> {
            signOut();
            // Without a network the servers never confirm the disconnection.
            if (!networkDown) status(ConnectionStatus.DISCONNECTED, null);
        });
    }

    @Implementation
    protected static synchronized void nDisconnectEnd() { post(ShadowJni::signOut); }

    private static void signOut() {
        uid = sid = null;
        call = null;
        video = share = null;
        acdQueue.remove(acdRequest);
        acdRequest = null;
    }

    /** The connection is cut, and the call with it; the engine connects again at once when it can. */
    @Implementation
    protected static synchronized void nBrutalDisconnect() {
        post(() -> {
            if (uid == null) return;
            if (call != null) end(call, CallStatus.LOCAL_ENDED);
            status(ConnectionStatus.DISCONNECTED, null);
            if (!networkDown) {
                status(ConnectionStatus.CONNECTED, null);
                register();
            }
        });
    }

    /** The connection to the media cloud is gone; a call in progress dies once its peer has been silent long enough. */
    private static void lose() {
        status(ConnectionStatus.DISCONNECTED, null);
        final Link c = call;
        if (c != null && c.active) later(deadPartySecs * 1000L, () -> {
            if (call == c) end(c, CallStatus.DEAD_PARTY);
        });
    }

    @Implementation
    protected static void nGoToBackground() { keep("background", "true"); }

    @Implementation
    protected static void nGoToForeground() { keep("background", "false"); }

    @Implementation
    protected static synchronized void nSetLoggerLevel(int level) { logLevel = level; }

    @Implementation
    protected static synchronized void nSetDisplayName(String displayName) {
        if (uid != null) names.put(uid, displayName);
    }

    @Implementation
    protected static synchronized String nGetSid() { return sid; }

    @Implementation
    protected static synchronized String nGetRealTimePlatformName() { return sid != null ? PLATFORM : null; }

    // endregion

    // region calls

    @Implementation
    protected static boolean nCreateCall(String uid) { return dial(CallType.PHONE, uid, null); }

    @Implementation
    protected static boolean nCreateCallExternal(String uid) { return dial(CallType.PHONE, uid, null); }

    @Implementation
    protected static boolean nCreateCallSixDigits(String pin) { return dial(CallType.SIX_DIGITS, pin, null); }

    @Implementation
    protected static synchronized boolean nCreateCallHost(String mpid) {
        return meetingPoints.containsKey(mpid) && dial(CallType.HOST, mpid, meetingPoints.get(mpid));
    }

    @Implementation
    protected static synchronized boolean nCreateCallAttendee(String mpid) {
        return meetingPoints.containsKey(mpid) && dial(CallType.ATTENDEE, mpid, meetingPoints.get(mpid));
    }

    /** A conference of the local user alone, whose media comes back to it. */
    @Implementation
    protected static boolean nCreateCallMirroring() { return dial(CallType.HOST, "mirroring", new Mp(randomId(30), null)); }

    private static synchronized boolean dial(int type, String peer, Mp mp) {
        if (uid == null || networkDown || call != null) return false;
        final Link c = call = new Link(type, peer, false, mp);
        post(() -> send("jni_callCB", Constants.Call.CALL_CREATED, c.id, type, peer));
        return true;
    }

    @Implementation
    protected static synchronized void nSendCallControl(int control, int callId) {
        final Link c = call;
        if (c != null && c.id == callId) post(() -> {
            if (call == c) control(c, control);
        });
    }

    private static void control(Link c, int control) {
        switch (control) {
            case START:
            case START_NO_VIDEO:
                c.video = control == START;
                if (!c.inbound) {
                    callStatus(c, CallStatus.PROCEEDING);
                    callStatus(c, CallStatus.RINGING);
                }
                answer(c);
                break;
            case STOP:
                end(c, CallStatus.LOCAL_ENDED);
                break;
            case START_VIDEO:
            case STOP_VIDEO:
                c.video = control == START_VIDEO;
                send("jni_videoCB", c.video ? Constants.Call.VIDEO_START : Constants.Call.VIDEO_STOP, Direction.BOTH);
                break;
            case START_SHARE:
            case STOP_SHARE:
                if (control == STOP_SHARE) share = null;
                send("jni_shareCB", control == START_SHARE ? Constants.Call.SHARE_START : Constants.Call.SHARE_STOP, Direction.BOTH);
                break;
            case PAUSE_RECORD:
                callStatus(c, CallStatus.RECORD_PAUSED);
                break;
            case RESUME_RECORD:
                callStatus(c, CallStatus.RECORD_STARTED);
                break;
            case STOP_RECORD:
                callStatus(c, CallStatus.RECORD_STOPPED);
                break;
            default: // a bookmark
                keep("call.control", Integer.toHexString(control));
                break;
        }
    }

    /** The remote party answers (or the local user accepted): media starts both ways, and a conference gets its roster. */
    private static void answer(Link c) {
        c.active = true;
        c.since = System.currentTimeMillis();
        callStatus(c, CallStatus.ACTIVE_WEBRTC);
        send("jni_audioFrequencyCB", AUDIO_RATE);
        send("jni_audioFrameLengthCB", AUDIO_FRAME_MS);
        send("jni_audioCB", true);
        if (c.video) send("jni_videoCB", Constants.Call.VIDEO_START, Direction.BOTH);
        if (c.mp != null) {
            final Set<String> others = new LinkedHashSet<>(c.mp.joined);
            if (c.mp.host != null) others.add(c.mp.host);
            others.remove(uid);
            for (String other : others) c.peers.add(new Peer(MYSELF + 1 + c.peers.size(), other));
            conference(c);
        }
    }

    /** The call ends; its audio, started when it was answered, stops first, while the SDK still holds the call. */
    private static void end(Link c, int status) {
        if (c.active) send("jni_audioCB", false);
        callStatus(c, status);
        call = null;
        video = share = null;
    }

    private static void callStatus(Link c, int status) {
        send("jni_callCB", Constants.Call.CALL_STATUS, c.id, status, null);
    }

    @Implementation
    protected static void nSetNetworkInfo(String type, String carrier) { keep("network", type + " " + carrier); }

    @Implementation
    protected static synchronized void nGetCallStats(Call.Stats stats) {
        final Link c = call;
        if (c == null || !c.active) return;
        final float seconds = seconds(c);
        stats.videoRateOut = stats.videoGrabRate = c.sent / seconds;
        stats.videoRateIn = c.got / seconds;
        stats.videoIpThroughputOut = (long) (c.bytesOut / seconds);
        stats.videoIpThroughputIn = (long) (c.bytesIn / seconds);
        stats.videoWidthOut = c.widthOut;
        stats.videoHeightOut = c.heightOut;
        stats.videoWidthIn = c.widthIn;
        stats.videoHeightIn = c.heightIn;
    }

    /** 0 to 10 each way: the frame rate actually exchanged against 30 fps, 0 while the network is down. */
    @Implementation
    protected static synchronized Call.QualityIndicator nGetCallQualityIndicator() {
        final Link c = call;
        if (c == null || !c.active) return null;
        return Call.QualityIndicator.create(quality(c.sent / seconds(c)), quality(c.got / seconds(c)));
    }

    private static float seconds(Link c) {
        return Math.max(1, System.currentTimeMillis() - c.since) / 1000f;
    }

    private static int quality(float fps) {
        return networkDown ? 0 : Math.min(10, Math.round(fps / 3));
    }

    @Implementation
    protected static void nStartAudio(int frequency, int framePeriod) { keep("audio", frequency + " " + framePeriod); }

    @Implementation
    protected static void nStopAudio() { keep("audio", null); }

    @Implementation
    protected static void nMuteRecording(boolean mute) { keep("audio.recorder.muted", String.valueOf(mute)); }

    @Implementation
    protected static void nMutePlaying(boolean mute) { keep("audio.player.muted", String.valueOf(mute)); }

    // endregion

    // region video and share

    @Implementation
    protected static boolean nSendVideoBitmap(Bitmap bitmap, int rowStride, int orientation, int format) {
        return push(false, new Picture(pixels(bitmap, format), bitmap.getWidth(), bitmap.getHeight(), orientation));
    }

    @Implementation
    protected static boolean nSendVideoByteBuffer(ByteBuffer data, int width, int height, int rowStride, int orientation, int format) {
        return push(false, new Picture(pixels(data, width, height, rowStride, format), width, height, orientation));
    }

    @Implementation
    protected static boolean nSendVideoByteArray(byte[] data, int width, int height, int rowStride, int orientation, int format) {
        return nSendVideoByteBuffer(ByteBuffer.wrap(data), width, height, rowStride, orientation, format);
    }

    @Implementation
    protected static boolean nSendShareBitmap(Bitmap bitmap, int rowStride, int orientation, int format) {
        return push(true, new Picture(pixels(bitmap, format), bitmap.getWidth(), bitmap.getHeight(), orientation));
    }

    @Implementation
    protected static boolean nSendShareByteBuffer(ByteBuffer data, int width, int height, int rowStride, int orientation, int format) {
        return push(true, new Picture(pixels(data, width, height, rowStride, format), width, height, orientation));
    }

    @Implementation
    protected static boolean nSendShareByteArray(byte[] data, int width, int height, int rowStride, int orientation, int format) {
        return nSendShareByteBuffer(ByteBuffer.wrap(data), width, height, rowStride, orientation, format);
    }

    /** The loopback peer gets the frame; a new video size also sets the video profile. */
    private static synchronized boolean push(boolean isShare, Picture picture) {
        final Link c = call;
        if (c == null || !c.active || networkDown) return false;
        if (isShare) {
            share = picture;
            return true;
        }
        video = picture;
        c.sent++;
        c.bytesOut += picture.argb.length * 4L;
        c.widthOut = picture.width;
        c.heightOut = picture.height;
        final int side = Math.max(picture.width, picture.height);
        // VideoModule's profile codes: -1 QCIF, 0 QVGA, 1 VGA, 2 WVGA, 3 HD 720
        final int profile = side <= 176 ? -1 : side <= 320 ? Constants.Profile.SD : side <= 640 ? Constants.Profile.MD : side <= 854 ? Constants.Profile.MHD : Constants.Profile.HD;
        if (profile != c.profile) {
            c.profile = profile;
            post(() -> send("jni_videoCB", Constants.Call.VIDEO_PROFILE, profile));
        }
        return true;
    }

    @Implementation
    protected static synchronized Frame nCallGetVideoFrame(FrameCache cache) {
        final Link c = call;
        final Frame frame = fetch(video, cache);
        if (frame != null && c != null) {
            c.got++;
            c.bytesIn += video.argb.length * 4L;
            c.widthIn = video.width;
            c.heightIn = video.height;
        }
        return frame;
    }

    @Implementation
    protected static synchronized Frame nCallGetShareFrame(FrameCache cache) { return fetch(share, cache); }

    /** The peer's frame, copied into the fetcher's cache, or null when nothing new came. */
    private static Frame fetch(Picture picture, FrameCache cache) {
        if (picture == null || picture.fetched) return null;
        picture.fetched = true;
        final Frame frame = cache.acquire(SPEAKER_FRAME, picture.width, picture.height);
        frame.bitmap.setPixels(picture.argb, 0, picture.width, 0, 0, picture.width, picture.height);
        return frame;
    }

    @Implementation
    protected static synchronized void nSendSharePointer(float x, float y, int flag) {
        if (call != null && call.active) post(() -> send("jni_pointerCB", x, y, flag));
    }

    @Implementation
    public static void nConvertBGR2RGB(Bitmap bitmap) {
        final int w = bitmap.getWidth(), h = bitmap.getHeight();
        final int[] argb = pixels(bitmap, FORMAT_RGB);
        bitmap.setPixels(argb, 0, w, 0, 0, w, h);
    }

    /** A Bitmap is read as its memory holds it: FORMAT_BGR is Android's own layout, FORMAT_RGB has red and blue swapped. */
    private static int[] pixels(Bitmap bitmap, int format) {
        final int w = bitmap.getWidth(), h = bitmap.getHeight();
        final int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        if (format == FORMAT_RGB) {
            for (int i = 0; i < argb.length; i++) {
                argb[i] = argb[i] & 0xff00ff00 | (argb[i] & 0xff) << 16 | (argb[i] >> 16) & 0xff;
            }
        }
        return argb;
    }

    /**
     * FORMAT_YUV is NV21 (a full Y plane, then V and U for each 2x2 block); the four-byte formats are named by word
     * order, as libyuv does: FORMAT_BGR holds R, G, B, A in memory (as an ARGB_8888 Bitmap), FORMAT_RGB B, G, R, A.
     */
    private static int[] pixels(ByteBuffer data, int w, int h, int rowStride, int format) {
        final int[] argb = new int[w * h];
        final int base = data.position();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (format == FORMAT_YUV) {
                    final int stride = rowStride > 0 ? rowStride : w;
                    final int lum = data.get(base + y * stride + x) & 0xff;
                    final int chroma = base + stride * h + (y / 2) * stride + (x & ~1);
                    final int v = (data.get(chroma) & 0xff) - 128, u = (data.get(chroma + 1) & 0xff) - 128;
                    argb[y * w + x] = argb(lum + 1.402f * v, lum - 0.344f * u - 0.714f * v, lum + 1.772f * u);
                } else {
                    final int i = base + y * (rowStride > 0 ? rowStride : w * 4) + x * 4;
                    final int c0 = data.get(i) & 0xff, c1 = data.get(i + 1) & 0xff, c2 = data.get(i + 2) & 0xff;
                    argb[y * w + x] = format == FORMAT_RGB ? argb(c2, c1, c0) : argb(c0, c1, c2);
                }
            }
        }
        return argb;
    }

    private static int argb(float r, float g, float b) {
        return 0xff000000 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    // endregion

    // region conference and recording

    /** The conference roster and its floor: a locked speaker first, then the peers as they joined, then the local user. */
    private static void conference(Link c) {
        final Participant[] all = new Participant[c.peers.size() + 1];
        final int[] floor = new int[all.length];
        all[0] = participant(MYSELF, uid, false, false, c.type == CallType.HOST, c.video, false);
        int next = 0;
        for (Peer p : c.peers) if (p.locked) floor[next++] = p.id;
        for (int i = 0; i < c.peers.size(); i++) {
            final Peer p = c.peers.get(i);
            all[i + 1] = participant(p.id, p.uid, p.deaf, p.mute, false, c.video, p.locked);
            if (!p.locked) floor[next++] = p.id;
        }
        floor[next] = MYSELF;
        send("jni_participantsCB", MYSELF, all);
        send("jni_floorCB", (Object) floor);
    }

    private static Participant participant(int id, String who, boolean deaf, boolean mute, boolean admin, boolean video, boolean locked) {
        return (Participant) invoke(Participant.class, "createTemporary", null, id, who, name(who), deaf, mute, admin, video, false, locked);
    }

    @Implementation
    protected static synchronized void nSendConfControl(int control) {
        final Link c = call;
        final int each = control == MUTE_ALL ? MUTE : control == UNMUTE_ALL ? UNMUTE : control == DEAFEN_ALL ? DEAFEN
                : control == UNDEAFEN_ALL ? UNDEAFEN : control;
        if (c != null) post(() -> {
            for (Peer p : new ArrayList<>(c.peers)) peerControl(c, p, each);
        });
    }

    @Implementation
    protected static synchronized void nSendParticipantControl(int control, int pid) {
        final Link c = call;
        if (c != null) post(() -> {
            for (Peer p : new ArrayList<>(c.peers)) if (p.id == pid) peerControl(c, p, control);
        });
    }

    private static void peerControl(Link c, Peer p, int control) {
        switch (control) {
            case MUTE:
            case UNMUTE:
                p.mute = control == MUTE;
                break;
            case DEAFEN:
            case UNDEAFEN:
                p.deaf = control == DEAFEN;
                break;
            case LOCK_SPEAKER:
            case UNLOCK_SPEAKER:
                for (Peer other : c.peers) other.locked = control == LOCK_SPEAKER && other == p;
                conference(c);
                return;
            case KICK:
                c.peers.remove(p);
                conference(c);
                return;
            default:
                return;
        }
        send("jni_participantCB", p.id, p.deaf, p.mute, false, c.video, false, p.locked);
    }

    @Implementation
    protected static void nPassiveStreamsOnly(boolean passiveStreamsOnly) { keep("passive", String.valueOf(passiveStreamsOnly)); }

    @Implementation
    protected static void nSetMirrorMode(boolean enable) { keep("mirror", String.valueOf(enable)); }

    @Implementation
    protected static synchronized void nStartRecording(String url, int mode) {
        final Link c = call;
        if (c != null) post(() -> {
            keep("recording", url + " " + mode);
            callStatus(c, CallStatus.RECORD_STARTED);
        });
    }

    // endregion

    // region meeting points

    @Implementation
    protected static synchronized void nCreateMeetingPoint(int type, String title, String location, int startTime, int endTime) {
        post(() -> {
            final Mp mp = new Mp(randomId(30), uid);
            meetingPoints.put(mp.id, mp);
            edit(mp, title, location, startTime, endTime).type = type;
            config(MeetingPointConfig.CREATED, url(mp));
        });
    }

    @Implementation
    protected static synchronized void nGetMeetingPoint(String mpid) {
        post(() -> {
            final Mp mp = meetingPoints.get(mpid);
            if (mp == null) error(MeetingPointEvent.CONFIG, MeetingPointConfig.DETAILS, mpid);
            else config(MeetingPointConfig.DETAILS, data("DataDetails", mp.id, mp.type, mp.title, mp.location, mp.start, mp.end));
        });
    }

    @Implementation
    protected static synchronized void nUpdateMeetingPoint(String mpid, String title, String location, int startTime, int endTime) {
        post(() -> {
            final Mp mp = meetingPoints.get(mpid);
            if (mp == null) error(MeetingPointEvent.CONFIG, MeetingPointConfig.UPDATED, mpid);
            else config(MeetingPointConfig.UPDATED, url(edit(mp, title, location, startTime, endTime)));
        });
    }

    @Implementation
    protected static synchronized void nDeleteMeetingPoint(String mpid) {
        post(() -> {
            final Mp mp = meetingPoints.remove(mpid);
            if (mp == null) error(MeetingPointEvent.CONFIG, MeetingPointConfig.DELETED, mpid);
            else config(MeetingPointConfig.DELETED, url(mp));
        });
    }

    /**
     * The meeting points the media cloud holds from the start: those of the cloud REST API's conferences (the data of
     * CloudServer, read from cloud-data.json), each hosted by the login of its host's account.
     */
    private static void holdConferences() {
        try {
            final JsonObject data = CloudServer.readData();
            for (JsonElement conference : data.getAsJsonArray("conferences")) {
                for (JsonElement account : data.getAsJsonArray("accounts")) {
                    if (!account.getAsJsonObject().get("id").equals(conference.getAsJsonObject().get("host"))) continue;
                    final Mp mp = new Mp(conference.getAsJsonObject().get("mpi").getAsString(), account.getAsJsonObject().get("login").getAsString());
                    meetingPoints.put(mp.id, mp);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Mp edit(Mp mp, String title, String location, int start, int end) {
        mp.title = title;
        mp.location = location;
        mp.start = start;
        mp.end = end;
        return mp;
    }

    @Implementation
    protected static synchronized void nControlMeetingPoint(String mpid, int action, String param) {
        post(() -> {
            final Mp mp = meetingPoints.get(mpid);
            final int result = result(action);
            if (mp == null) {
                error(MeetingPointEvent.CONTROL, result, mpid);
                return;
            }
            switch (action) {
                case MeetingPointAction.JOIN:
                case MeetingPointAction.JOIN_WITH_HASH:
                    join(mp, uid);
                    break;
                case MeetingPointAction.INVITE:
                    // the invited party takes the invitation up and asks to join
                    join(mp, param);
                    break;
                case MeetingPointAction.ACCEPT:
                case MeetingPointAction.DENY:
                    if (!mp.requests.remove(param)) {
                        error(MeetingPointEvent.CONTROL, result, mpid);
                        break;
                    }
                    if (action == MeetingPointAction.ACCEPT) mp.joined.add(param);
                    control(mp, result, param);
                    break;
                case MeetingPointAction.CANCEL:
                    final String who = param != null ? param : uid;
                    mp.requests.remove(who);
                    mp.joined.remove(who);
                    control(mp, result, who);
                    break;
                case MeetingPointAction.LOCK:
                case MeetingPointAction.AUTOACCEPT:
                case MeetingPointAction.DEFAULT:
                    mp.lock = result;
                    control(mp, result, uid);
                    break;
                case MeetingPointAction.LIST:
                    for (String request : mp.requests) control(mp, result, request);
                    break;
                default: // HOST, STOP
                    control(mp, result, uid);
                    break;
            }
        });
    }

    /** The control code that answers an action. */
    private static int result(int action) {
        switch (action) {
            case MeetingPointAction.HOST: return MeetingPointControl.HOSTED;
            case MeetingPointAction.JOIN:
            case MeetingPointAction.JOIN_WITH_HASH:
            case MeetingPointAction.LIST: return MeetingPointControl.REQUESTED;
            case MeetingPointAction.INVITE: return MeetingPointControl.INVITED;
            case MeetingPointAction.LOCK: return MeetingPointControl.LOCKED;
            case MeetingPointAction.AUTOACCEPT: return MeetingPointControl.AUTOACCEPT;
            case MeetingPointAction.DEFAULT: return MeetingPointControl.DEFAULT;
            default: return action; // ACCEPT, DENY, CANCEL and STOP are answered with the same code
        }
    }

    /** A party asks to join: refused while locked, let in when auto-accepting or by a remote host, else the local host decides. */
    private static void join(Mp mp, String who) {
        if (mp.lock == MeetingPointControl.LOCKED) {
            control(mp, MeetingPointControl.DENIED, who);
        } else if (mp.lock == MeetingPointControl.AUTOACCEPT || !Objects.equals(mp.host, uid)) {
            mp.joined.add(who);
            control(mp, MeetingPointControl.ACCEPTED, who);
        } else {
            mp.requests.add(who);
            control(mp, MeetingPointControl.REQUESTED, who);
        }
    }

    private static Object url(Mp mp) {
        return data("DataUrl", mp.id, MEETING_URL + mp.id + "/host", MEETING_URL + mp.id);
    }

    private static void config(int reason, Object data) {
        send("jni_meetingpointCB", MeetingPointEvent.CONFIG, reason, data);
    }

    private static void control(Mp mp, int result, String who) {
        send("jni_meetingpointCB", MeetingPointEvent.CONTROL, result, data("DataControl", mp.id, who, name(who)));
    }

    private static void error(int command, int action, String mpid) {
        send("jni_meetingpointErrorCB", command, action, mpid, "Unknown meeting point or request");
    }

    /** Builds one of the MeetingPoint.Data* classes the engine hands the SDK. */
    private static Object data(String kind, Object... args) {
        for (Class<?> type : MeetingPoint.class.getDeclaredClasses()) {
            if (!type.getSimpleName().equals(kind)) continue;
            for (Constructor<?> constructor : type.getDeclaredConstructors()) {
                if (constructor.getParameterCount() != args.length) continue;
                try {
                    constructor.setAccessible(true);
                    return constructor.newInstance(args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(kind, e);
                }
            }
        }
        throw new IllegalStateException(kind);
    }

    // endregion

    // region data channel, presence, roster, ACD

    @Implementation
    protected static boolean nDataChannelSendOutOfBand(byte[] payload, int id, String uid) {
        return nDataChannelSendOutOfBandMulti(payload, id, new String[]{uid});
    }

    /** Each recipient gets the message and acks it. */
    @Implementation
    protected static synchronized boolean nDataChannelSendOutOfBandMulti(byte[] payload, int id, String[] uids) {
        if (uid == null || networkDown) return false;
        for (String to : uids) received.add("oob " + to + " " + id + " " + new String(payload));
        post(() -> {
            for (String to : uids) send("jni_dataChannelAckCB", id, 0, to);
        });
        return true;
    }

    @Implementation
    protected static synchronized boolean nDataChannelSendInBand(byte[] payload) {
        return call != null && call.active && !networkDown && received.add("inband " + call.peer + " " + new String(payload));
    }

    @Implementation
    protected static synchronized boolean nDataChannelAck(String to, int seq, int flag) {
        return uid != null && !networkDown && received.add("ack " + to + " " + seq + " " + flag);
    }

    @Implementation
    protected static synchronized boolean nPresenceSet(int value) {
        if (uid == null) return false;
        remotePresence(uid, value);
        return true;
    }

    @Implementation
    protected static boolean nPresenceGet(String[] uids) { return presenceOf(uids, false); }

    @Implementation
    protected static synchronized boolean nPresenceGetRoster() { return uid != null && presenceOf(roster().toArray(new String[0]), true); }

    private static synchronized boolean presenceOf(String[] uids, boolean ofRoster) {
        if (uid == null) return false;
        post(() -> {
            for (int i = 0; i < uids.length; i++) {
                final Integer value = presence.get(uids[i]);
                send("jni_presenceCB", i, value != null ? value : 0, uids.length, uids[i], ofRoster);
            }
        });
        return true;
    }

    /** The signed-in user's roster, kept by the cloud across sessions. */
    private static Set<String> roster() {
        return rosters.computeIfAbsent(uid, key -> new LinkedHashSet<>());
    }

    @Implementation
    protected static boolean nRosterAdd(String[] uids) { return changeRoster(uids, true); }

    @Implementation
    protected static boolean nRosterRemove(String[] uids) { return changeRoster(uids, false); }

    @Implementation
    protected static synchronized boolean nRosterClear() { return uid != null && changeRoster(roster().toArray(new String[0]), false); }

    private static synchronized boolean changeRoster(String[] uids, boolean add) {
        if (uid == null) return false;
        int delta = 0;
        for (String who : uids) if (add ? roster().add(who) : roster().remove(who)) delta++;
        final int change = add ? delta : -delta, length = roster().size();
        post(() -> send("jni_rosterCB", change, length));
        return true;
    }

    /**
     * The request joins the end of the queue and hears its index and the queue's length. Unless every agent is busy,
     * an agent picks the head of the queue up each ACD_PICKUP_MS: the request hears its new place, until it is the
     * head and the agent matching its mask and value calls.
     */
    @Implementation
    protected static synchronized boolean nAcdRequest(long mask, long value) {
        if (uid == null) return false;
        final Object request = acdRequest = new Object();
        acdQueue.add(request);
        post(() -> queued(request));
        later(ACD_PICKUP_MS, () -> pickUp(request, "agent-" + Long.toHexString(mask & value)));
        return true;
    }

    private static void queued(Object request) {
        if (acdQueue.contains(request)) send("jni_acdQueueCB", acdQueue.indexOf(request), acdQueue.size());
    }

    private static void pickUp(Object request, String agent) {
        if (!acdQueue.contains(request) || acdBusy) return;
        if (acdQueue.remove(0) == request) {
            acdRequest = null;
            send("jni_acdReadyCB", agent);
        } else {
            queued(request);
            later(ACD_PICKUP_MS, () -> pickUp(request, agent));
        }
    }

    @Implementation
    protected static synchronized boolean nAcdCancel() {
        final boolean queued = acdQueue.remove(acdRequest);
        acdRequest = null;
        return queued;
    }

    // endregion

    // region engine settings

    @Implementation
    protected static synchronized boolean nSetDeadPartyTimeout(int timeoutSecs) {
        if (timeoutSecs < 0) return false;
        deadPartySecs = timeoutSecs;
        return true;
    }

    @Implementation
    protected static boolean nSetAudioEncodingParameters(int opusComplexity, int opusBitrate) {
        return opusComplexity >= 0 && opusComplexity <= 10 && opusBitrate >= 6000 && opusBitrate <= 510000
                && keep("audio.encoding", opusComplexity + " " + opusBitrate);
    }

    @Implementation
    protected static boolean nSetVideoEncodingParameters(int vp8CpuUsage, int threads, int noiseSensitivity) {
        return vp8CpuUsage >= -16 && vp8CpuUsage <= 16 && threads >= 1 && (noiseSensitivity & ~1) == 0
                && keep("video.encoding", vp8CpuUsage + " " + threads + " " + noiseSensitivity);
    }

    /** Frames per second the engine's own pipeline turns from VGA NV21 into upright ARGB, measured for 50 ms. */
    @Implementation
    protected static int nBench() {
        final ByteBuffer frame = ByteBuffer.allocate(640 * 480 * 3 / 2);
        final long start = System.nanoTime();
        int frames = 0;
        do {
            new Picture(pixels(frame, 640, 480, 0, FORMAT_YUV), 640, 480, 90);
            frames++;
        } while (System.nanoTime() - start < 50_000_000L);
        return (int) (frames * 1_000_000_000L / (System.nanoTime() - start));
    }

    private static synchronized boolean keep(String setting, String value) {
        if (logLevel <= Log.DEBUG) Log.d(TAG, setting + " = " + value);
        settings.put(setting, value);
        return true;
    }

    // endregion

    // region engine thread

    private static ScheduledExecutorService newEngine() {
        return Executors.newSingleThreadScheduledExecutor(r -> {
            final Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Queues a step for the engine thread; steps run in order, under the engine lock. */
    private static synchronized void post(Runnable step) {
        pending++;
        final ScheduledExecutorService owner = engine;
        owner.execute(() -> run(owner, step, true));
    }

    private static synchronized void later(long millis, Runnable step) {
        final ScheduledExecutorService owner = engine;
        owner.schedule(() -> run(owner, step, false), millis, TimeUnit.MILLISECONDS);
    }

    /** Runs a step, unless {@link #reset()} has replaced the engine it was queued on. */
    private static void run(ScheduledExecutorService owner, Runnable step, boolean counted) {
        final List<Object[]> callbacks;
        final Rtcc target;
        synchronized (ShadowJni.class) {
            if (owner != engine) return;
            try {
                step.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "engine step failed", e);
            }
            callbacks = new ArrayList<>(outbox);
            outbox.clear();
            target = rtcc;
        }
        // The callbacks are made without the engine lock: the SDK calls back into the engine from them.
        for (Object[] callback : callbacks) {
            if (logLevel <= Log.DEBUG) Log.d(TAG, callback[0] + Arrays.deepToString((Object[]) callback[1]));
            if (target != null) invoke(Rtcc.class, (String) callback[0], target, (Object[]) callback[1]);
        }
        if (counted) synchronized (ShadowJni.class) {
            if (owner == engine && --pending == 0) ShadowJni.class.notifyAll();
        }
    }

    private static void send(String callback, Object... args) {
        outbox.add(new Object[]{callback, args});
    }

    private static void status(int connectionStatus, String text) {
        send("jni_eventCB", Constants.Event.CONNECTION_STATUS, connectionStatus, text);
    }

    private static Object invoke(Class<?> type, String name, Object target, Object... args) {
        for (Method method : type.getDeclaredMethods()) {
            if (!method.getName().equals(name)) continue;
            try {
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, name, e.getCause() != null ? e.getCause() : e);
                return null;
            }
        }
        throw new IllegalStateException(name);
    }

    private static boolean deviceOnline(Context context) {
        final NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private static String name(String who) {
        final String name = names.get(who);
        return name != null ? name : who;
    }

    private static String randomId(int length) {
        final String alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        final SecureRandom random = new SecureRandom();
        final StringBuilder id = new StringBuilder(length);
        for (int i = 0; i < length; i++) id.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return id.toString();
    }

    // endregion

    // region the remote party, for tests

    /** Waits until the engine thread has worked through the steps queued so far, and those they queued. */
    public static synchronized void idle() {
        try {
            while (pending > 0) ShadowJni.class.wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A remote party calls the signed-in user; the call rings until the SDK accepts, denies or hangs up. */
    public static synchronized void incomingCall(String from) {
        if (uid == null || call != null) throw new IllegalStateException("no one signed in, or already in a call");
        final Link c = call = new Link(CallType.PHONE, from, true, null);
        post(() -> {
            send("jni_callCB", Constants.Call.CALL_CREATED, c.id, c.type, from);
            callStatus(c, CallStatus.RINGING);
        });
    }

    public static synchronized void remoteHangup() {
        final Link c = call;
        if (c != null) post(() -> {
            if (call == c) end(c, CallStatus.ENDED);
        });
    }

    public static synchronized void remoteSendInBand(byte[] payload) {
        if (call != null && call.active) post(() -> send("jni_dataChannelInBandCB", (Object) payload));
    }

    public static synchronized void remoteSendOutOfBand(String from, int id, byte[] payload) {
        if (uid != null) post(() -> send("jni_dataChannelCB", id, from, payload));
    }

    /** A user's presence changes; the signed-in user hears of it when that user is on its roster. */
    public static synchronized void remotePresence(String who, int value) {
        presence.put(who, value);
        if (uid != null && roster().contains(who)) post(() -> send("jni_presenceCB", 0, value, 0, who, true));
    }

    /** The device loses its network: the connection drops, and connects fail until {@link #reset()}. */
    public static synchronized void dropNetwork() {
        networkDown = true;
        post(() -> {
            if (rtcc != null && rtcc.status() != Rtcc.Status.IDLE) lose();
        });
    }

    /** The ACD agents are all busy: a queued request stays in the queue until an agent calls in ({@link #incomingCall}). */
    public static synchronized void acdAgentsBusy() {
        acdBusy = true;
    }

    /** Other callers join the ACD queue, ahead of the requests made after. */
    public static synchronized void acdCallersWaiting(String... callers) {
        acdQueue.addAll(Arrays.asList(callers));
    }

    public static synchronized List<String> remoteReceived() {
        return new ArrayList<>(received);
    }

    /** Back to a fresh engine and an empty media cloud, between tests. */
    public static synchronized void reset() {
        engine.shutdownNow();
        engine = newEngine();
        pending = 0;
        ShadowJni.class.notifyAll();
        outbox.clear();
        rtcc = null;
        networkDown = false;
        logLevel = Log.WARN;
        deadPartySecs = 30;
        acdBusy = false;
        signOut();
        acdQueue.clear();
        lastCallId = 0;
        settings.clear();
        names.clear();
        presence.clear();
        rosters.clear();
        meetingPoints.clear();
        holdConferences();
        received.clear();
    }

    // endregion
}
