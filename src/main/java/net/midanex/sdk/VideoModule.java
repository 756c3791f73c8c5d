package net.midanex.sdk;

import android.hardware.Camera;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.event.call.VideoProfileEvent;
import net.midanex.sdk.internal.Constants;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Logger;

/**
 * Holds the video state of one call: whether video is sent and received, the requested profile and
 * the producer feeding the call's video sink. Once torn down, status updates and producer changes
 * are ignored.
 */
public class VideoModule {

    private static final Logger log = Logger.VIDEO;

    private boolean isTeardown;
    /**
     * Both flags are changed only through compareAndSet, so repeating the same state neither
     * restarts the producer or fetcher nor posts an event.
     */
    private final AtomicBoolean isSending = new AtomicBoolean(false);
    private final AtomicBoolean isReceiving = new AtomicBoolean(false);

    @Nullable Profile requestedProfile = null;

    @NonNull private final Rtcc rtcc;
    @NonNull private final Call call;
    @NonNull private final FrameFetcher frameFetcher;
    /**
     * Starts as an empty reference so get() returns null until a producer is set; only a weak
     * reference is kept, so the caller must keep the producer reachable.
     */
    @NonNull private WeakReference<VideoProducer> producerReference = new WeakReference<>(null);

    VideoModule(@NonNull final Rtcc rtcc, @NonNull final Call call, @NonNull final FrameFetcher frameFetcher) {
        this.rtcc = rtcc;
        this.call = call;
        this.frameFetcher = frameFetcher;
    }

    /**
     * @return The parent {@link Rtcc} stack
     */
    @NonNull public Rtcc rtcc() {
        return rtcc;
    }

    /**
     * @return The parent {@link Call} stack
     */
    @NonNull public Call call() {
        return call;
    }

    /**
     * Applies one value to both directions without posting the per-direction events, then posts a
     * single VideoEvent with the final pair. Example: updateStatus(true) from (false, false) posts
     * one event with (true, true), not two.
     */
    synchronized void updateStatus(boolean active) {
        updateSendingStatus(active, true);
        updateReceivingStatus(active, true);

        rtcc.bus.post(new VideoEvent(call, isSending.get(), isReceiving.get()));
    }

    synchronized void updateSendingStatus(boolean sending) {
        updateSendingStatus(sending, false);
    }
    /**
     * When silent is true the caller is expected to post the combined event itself.
     */
    private synchronized void updateSendingStatus(boolean sending, boolean silent) {
        if (isTeardown) return;

        // Only a real change gets past this check: with sending=true it succeeds only when the
        // flag was false.
        if (isSending.compareAndSet(!sending, sending)) {
            // The producer may have been collected; in that case only the flag changes.
            final VideoProducer producer = producerReference.get();
            if (producer != null) {
                if (sending) producer.onStart();
                else producer.onStop();
            }

            if (!silent) rtcc.bus.post(new VideoEvent(call, isSending.get(), isReceiving.get()));
        }
    }

    synchronized void updateReceivingStatus(boolean receiving) {
        updateReceivingStatus(receiving, false);
    }
    /**
     * Besides the fetcher, keeps the single remote participant's consumer and isSendingVideo flag
     * in step, but only for a non-conference call.
     */
    private synchronized void updateReceivingStatus(boolean receiving, boolean silent) {
        if (isTeardown) return;

        if (isReceiving.compareAndSet(!receiving, receiving)) {
            if (receiving) frameFetcher.startVideo();
            else frameFetcher.stopVideo();

            if (!call.isConference()) {
                final Participant participant = call.participant();
                if (participant != null) {
                    final VideoConsumer consumer = participant.videoConsumer();
                    // Checking isStarted() keeps the consumer from getting a second onStart or
                    // onStop when it is already in that state.
                    if (consumer != null && consumer.isStarted() != receiving) {
                        if (receiving) consumer.onStart();
                        else consumer.onStop();
                    }
                    participant.isSendingVideo.set(receiving);
                }
            }

            if (!silent) rtcc.bus.post(new VideoEvent(call, isSending.get(), isReceiving.get()));
        }
    }

    /**
     * Maps the integer profile code to a Profile: 0 QVGA, 1 VGA, 2 WVGA, 3 HD_720, -1 QCIF, and
     * any other value falls back to VGA.
     */
    synchronized void updateProfile(int profile) {
        switch (profile) {
            case Constants.Profile.SD:
                updateProfile(Profile.QVGA);
                break;
            case Constants.Profile.MD:
                updateProfile(Profile.VGA);
                break;
            case Constants.Profile.MHD:
                updateProfile(Profile.WVGA);
                break;
            case Constants.Profile.HD:
                updateProfile(Profile.HD_720);
                break;
            case -1:
                updateProfile(Profile.QCIF);
                break;
            default:
                updateProfile(Profile.VGA);
                break;
        }
    }
    /**
     * Records the profile, stores it in the call parameters and posts a VideoProfileEvent, in that
     * order, so listeners see requestedProfile() already updated.
     */
    private synchronized void updateProfile(@NonNull Profile profile) {
        requestedProfile = profile;
        call.parameters().videoProfile(profile);
        rtcc.bus.post(new VideoProfileEvent(call, profile));
    }



    /**
     * Asks the native layer to start sending. isSending is not changed here; it changes when
     * updateSendingStatus is called back.
     */
    public void start() {
        log.d("start()");

        // Make sure the module is not teardown
        if (!ensureNotTeardown()) return;

        // Make sure the Rtcc status is CONNECTED
        if (!Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) return;

        // Make sure the call status is ACTIVE
        if (!Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE)) return;

        // Make sure that the video is not already sending
        if (isSending.get()) log.i("Call is already [sending] video");

        // Still sent when video is already sending; that case is only logged.
        call.nativeInterface.control(Call.Control.STARTVIDEO, call.id);
    }

    /**
     * Asks the native layer to stop sending; isSending is updated later through
     * updateSendingStatus.
     */
    public void stop() {
        log.d("stop()");

        // Make sure the module is not teardown
        if (!ensureNotTeardown()) return;

        // Make sure the Rtcc status is CONNECTED
        if (!Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) return;

        // Make sure the call status is ACTIVE
        if (!Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE)) return;

        // Make sure that the video is sending
        if (!isSending.get()) log.i("Call must be [sending] video");

        // Still sent when video is not sending; that case is only logged.
        call.nativeInterface.control(Call.Control.STOPVIDEO, call.id);
    }

    /**
     * @return true if the call is receiving video
     */
    public boolean isReceiving() {
        return isReceiving.get();
    }

    /**
     * @return true if the call is sending video
     */
    public boolean isSending() {
        return isSending.get();
    }

    @Nullable public VideoModule.Profile requestedProfile() {
        return requestedProfile;
    }

    /**
     * Set the specified {@link VideoProducer} to generate payload for the media engine.
     * <p>
     * If a previous {@link VideoProducer} was already set, it is stopped and unbinded.
     * <p>
     * If the specified {@link VideoProducer} is not started and unbinded,
     * you must start and unbind it yourself, otherwise it will be notified when the call will stop.
     * <p>
     * Only the weak reference of the specified {@link VideoProducer} is kept, so keep
     * an hard reference on it somewhere if you want to prevent any and unwanted Garbage collection.
     *
     * @param producer the producer to be used, or null to clear it
     */
    public void producer(@Nullable final VideoProducer producer) {
        if (log.d) log.d("producer(%s)", String.valueOf(producer));

        if (!ensureNotTeardown()) return;

        // Reference comparison, so setting the same producer again does nothing, and
        // producer(null) while none is set does nothing.
        if (producerReference.get() != producer) {
            // The previous producer is stopped and unbound before the new one is bound.
            teardownProducer();

            if (producer != null) {
                producer.onBind(call, call.videoSink);
                // A producer set while video is already sending is started at once, since it
                // missed the earlier onStart.
                if (isSending.get()) producer.onStart();
                producerReference = new WeakReference<>(producer);
            }
        }
    }

    @Nullable public VideoProducer producer() {
        return producerReference.get();
    }

    public void releaseProducer() {
        log.d("releaseProducer()");

        teardownProducer();
    }

    /**
     * Logs and returns false once teardown() has run.
     */
    private boolean ensureNotTeardown() {
        if (isTeardown) {
            log.i("VideoModule must not be [teardown]");
            return false;
        } else return true;
    }

    /**
     * The flag is set first, so later status updates and producer(...) calls are ignored.
     * releaseProducer() still works after this.
     */
    void teardown() {
        isTeardown = true;
        teardownProducer();
    }

    /**
     * Stops the producer only if it reports being started, always unbinds it, then clears the
     * reference so producer() returns null.
     */
    private void teardownProducer() {
        final VideoProducer producer = producerReference.get();
        if (producer != null) {
            if (producer.isStarted()) producer.onStop();
            producer.onUnbind();
            producerReference.clear();
        }
    }

    /**
     * Video resolutions ordered from smallest to largest; next() and previous() rely on this
     * declaration order.
     */
    public enum Profile {
        QCIF(176, 144),
        QVGA(320, 240),
        VGA(640, 480),
        WVGA(854, 480),
        HD_720(1280, 720);

        /**
         * high holds the width and low the height, e.g. VGA has high=640, low=480.
         */
        public final int high;
        public final int low;

        Profile(int w, int h) {
            high = w;
            low = h;
        }

        /**
         * Wraps around: HD_720.next() is QCIF.
         */
        @NonNull public Profile next() {
            final Profile[] profiles = Profile.values();
            return profiles[(this.ordinal() + 1) % profiles.length];
        }

        @NonNull
        public Profile previous() {
            final Profile[] profiles = Profile.values();
            // Adding the length keeps the index non-negative: QCIF has ordinal 0, so (5 + 0 - 1) %
            // 5 = 4 gives HD_720.
            return profiles[(profiles.length + this.ordinal() - 1) % profiles.length];
        }
    }

    /**
     * Allow an easy way to know the host device's camera sources, i.e. their id and facing.
     * <p>
     * Simply call {@link #getAll()} in order to get a list of containing all available sources,
     * or {@link #FRONT} for the front camera source, or {@link #BACK} for the back camera source.
     * These constants can be null if the camera of the corresponding facing doesn't exists.
     */
    public static class CameraSource implements Parcelable {

        /**
         * The camera source with {@link Camera.CameraInfo#CAMERA_FACING_BACK}.
         * Can be null.
         */
        @Nullable public static final CameraSource BACK = find(Camera.CameraInfo.CAMERA_FACING_BACK);

        /**
         * The camera source with {@link Camera.CameraInfo#CAMERA_FACING_FRONT}.
         * Can be null.
         */
        @Nullable public static final CameraSource FRONT = find(Camera.CameraInfo.CAMERA_FACING_FRONT);

        /**
         * The unique id that refers to this camera source.
         */
        public final int id;

        /**
         * The source facing, i.e. {@link Camera.CameraInfo#CAMERA_FACING_BACK}
         * for back-facing, or {@link Camera.CameraInfo#CAMERA_FACING_FRONT} otherwise.
         */
        public final int facing;

        /**
         * The source orientation in degree. Possible values are 0, 90, 180 and 270.
         * <p>
         * For back-facing and front facing cameras respectively, clockwise rotation from
         * natural orientation to the camera source field of view in degree.
         */
        public final int orientation;

        protected CameraSource(int id, int facing, int orientation) {
            this.id = id;
            this.facing = facing;
            this.orientation = orientation;
        }

        /**
         * Returns the first camera with the given facing, or null when there is none. The id is
         * the Camera index n.
         */
        @Nullable private static CameraSource find(int facing) {
            final Camera.CameraInfo info = new Camera.CameraInfo();
            // One CameraInfo is reused for every index, since getCameraInfo fills it in.
            for (int n = 0, count = Camera.getNumberOfCameras(); n < count; n++) {
                Camera.getCameraInfo(n, info);
                if (info.facing == facing) return new CameraSource(n, info.facing, info.orientation);
            }
            return null;
        }

        /**
         * Check if this camera source is front facing
         *
         * @return true if the {@link #facing} is equals to {@link Camera.CameraInfo#CAMERA_FACING_FRONT}
         * @see #facing
         */
        public boolean isFront() {
            return this.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

        /**
         * Check if this camera source is back facing
         *
         * @return true if the {@link #facing} is equals to {@link Camera.CameraInfo#CAMERA_FACING_BACK}
         * @see #facing
         */
        public boolean isBack() {
            return this.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        /**
         * Get an ArrayList of all available camera sources on the host device
         *
         * @return an ArrayList of {@link CameraSource} containing all available sources
         * @see #getFirstAvailable()
         */
        public static ArrayList<CameraSource> getAll() {
            final int count = Camera.getNumberOfCameras();
            final ArrayList<CameraSource> sources = new ArrayList<>(count);
            final Camera.CameraInfo info = new Camera.CameraInfo();
            for (int n = 0; n < count; n++) {
                Camera.getCameraInfo(n, info);
                sources.add(new CameraSource(n, info.facing, info.orientation));
            }
            return sources;
        }

        /**
         * Get the first available camera source if at least one camera source exists on the host device
         *
         * @return the first available {@link CameraSource}, or null if the host device hasn't any one
         * @see #getAll()
         */
        @Nullable
        public static CameraSource getFirstAvailable() {
            // The loop returns on its first pass, so this is camera 0 when the count is above
            // zero, or null when there is no camera.
            final int count = Camera.getNumberOfCameras();
            final Camera.CameraInfo info = new Camera.CameraInfo();
            for (int n = 0; n < count; n++) {
                Camera.getCameraInfo(n, info);
                return new CameraSource(n, info.facing, info.orientation);
            }
            return null;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them: id, facing, orientation.
         */
        protected CameraSource(Parcel in) {
            this.id = in.readInt();
            this.facing = in.readInt();
            this.orientation = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeInt(this.facing);
            dest.writeInt(this.orientation);
        }

        public static final Parcelable.Creator<CameraSource> CREATOR = new Parcelable.Creator<CameraSource>() {
            @Override
            public CameraSource createFromParcel(Parcel source) {
                return new CameraSource(source);
            }

            @Override
            public CameraSource[] newArray(int size) {
                return new CameraSource[size];
            }
        };

        @Override
        public String toString() {
            return "CameraSource{" +
                    "id=" + id +
                    ", facing=" + (facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back") +
                    ", orientation=" + orientation +
                    '}';
        }
    }
}
