/*
 * Declares the Java side of the native engine as static methods, grouped by area: connection and
 * sign-in, user, calls, audio, video and screenshare frames, conference, meeting points, data
 * channel and presence, and engine settings. All are package-private except nConvertBGR2RGB, which
 * code outside the package can call. The class holds no state; each call goes straight to native
 * code, and any call throws UnsatisfiedLinkError if the native library has not been loaded.
 */
package net.midanex.sdk;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Entry points of the native media engine (libRtcc.so). Each module reaches them through its {@code Native.JNI}.
 */
public final class Jni {

    /**
     * Private and never called, so the class cannot be instantiated.
     */
    private Jni() {
    }

    // Connection
    static native void nConnect(Rtcc rtcc, int major, int minor, int patch);
    static native void nDisconnect();
    static native void nDisconnectEnd();
    static native void nBrutalDisconnect();
    static native void nSetStartupDetails(String api, String hardware, String os);
    static native void nSetOssData(String packageName, String hapBaseUrl);
    static native void nSetLoggerLevel(int level);
    /**
     * Three ways to sign in, differing in the credential passed: a token, a uid with suffix, or a
     * pin with suffix; each also takes a device type and install id.
     */
    static native void nAuthenticateInternal(String appid, String token, int deviceType, int installId);
    static native void nAuthenticateExternal(String appid, String uid, String suffix, int deviceType, int installId);
    static native void nAuthenticateSixDigits(String appid, String pin, String suffix, int deviceType, int installId);
    static native void nGoToBackground();
    static native void nGoToForeground();

    // User
    static native void nSetDisplayName(String displayName);
    static native String nGetSid();

    // Calls
    static native boolean nCreateCall(String uid);
    static native boolean nCreateCallExternal(String uid);
    static native boolean nCreateCallSixDigits(String pin);
    static native boolean nCreateCallHost(String mpid);
    static native boolean nCreateCallAttendee(String mpid);
    static native boolean nCreateCallMirroring();
    static native void nSendCallControl(int control, int callId);
    /**
     * Returns nothing; the native side receives the caller's own Call.Stats object.
     */
    static native void nGetCallStats(Call.Stats stats);
    static native void nSetNetworkInfo(String type, String carrier);
    static native Call.QualityIndicator nGetCallQualityIndicator();
    static native String nGetRealTimePlatformName();

    // Audio
    static native void nStartAudio(int frequency, int framePeriod);
    static native void nStopAudio();
    static native void nMuteRecording(boolean mute);
    static native void nMutePlaying(boolean mute);

    // Video and screenshare
    static native boolean nSendVideoBitmap(Bitmap bitmap, int rowStride, int orientation, int format);
    static native boolean nSendVideoByteBuffer(ByteBuffer data, int width, int height, int rowStride, int orientation, int format);
    static native boolean nSendVideoByteArray(byte[] data, int width, int height, int rowStride, int orientation, int format);
    static native boolean nSendShareBitmap(Bitmap bitmap, int rowStride, int orientation, int format);
    static native boolean nSendShareByteBuffer(ByteBuffer data, int width, int height, int rowStride, int orientation, int format);
    static native boolean nSendShareByteArray(byte[] data, int width, int height, int rowStride, int orientation, int format);
    /**
     * The caller supplies a FrameCache with each request for a received frame.
     */
    static native Frame nCallGetVideoFrame(FrameCache cache);
    static native Frame nCallGetShareFrame(FrameCache cache);
    static native void nSendSharePointer(float x, float y, int flag);
    public static native void nConvertBGR2RGB(Bitmap bitmap);

    // Conference and recording
    static native void nSendConfControl(int control);
    static native void nPassiveStreamsOnly(boolean passiveStreamsOnly);
    static native void nSetMirrorMode(boolean enable);
    static native void nSendParticipantControl(int control, int pid);
    static native void nStartRecording(String url, int mode);

    // Meeting points
    static native void nCreateMeetingPoint(int type, String title, String location, int startTime, int endTime);
    static native void nGetMeetingPoint(String mpid);
    static native void nControlMeetingPoint(String mpid, int control, String param);
    static native void nUpdateMeetingPoint(String mpid, String title, String location, int startTime, int endTime);
    static native void nDeleteMeetingPoint(String mpid);

    // Data channel, presence, roster, ACD
    static native boolean nDataChannelSendOutOfBand(byte[] payload, int id, String uid);
    static native boolean nDataChannelSendOutOfBandMulti(byte[] payload, int id, String[] uids);
    static native boolean nDataChannelSendInBand(byte[] payload);
    static native boolean nDataChannelAck(String uid, int seq, int flag);
    static native boolean nPresenceSet(int value);
    static native boolean nPresenceGet(String[] uids);
    static native boolean nPresenceGetRoster();
    static native boolean nRosterAdd(String[] uids);
    static native boolean nRosterRemove(String[] uids);
    static native boolean nRosterClear();
    static native boolean nAcdRequest(long mask, long value);
    static native boolean nAcdCancel();

    // Engine settings
    static native boolean nSetDeadPartyTimeout(int timeoutSecs);
    static native boolean nSetAudioEncodingParameters(int opusComplexity, int opusBitrate);
    static native boolean nSetVideoEncodingParameters(int vp8CpuUsage, int threads, int noiseSensitivity);
    static native int nBench();
}
