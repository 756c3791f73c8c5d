package net.midanex.sdk;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;

import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.internal.RtccExceptions;
import net.midanex.sdk.util.Logger;

/**
 * Access to data sinks, ie objects that will push data to other participants.
 */
@SuppressWarnings({ "unused", "WeakerAccess" })
public abstract class Sink {
    private static final Logger log = Logger.SINK;

    /** Image orientation of 0 degrees. */
    public static final int ORIENTATION_0 = 0;

    /** Image orientation of 90 degrees. */
    public static final int ORIENTATION_90 = 90;

    /** Image orientation of 180 degrees. */
    public static final int ORIENTATION_180 = 180;

    /** Image orientation of 270 degrees. */
    public static final int ORIENTATION_270 = 270;

    /** Image format is Red-Green-Blue + Alpha. */
    public static final int FORMAT_RGB = 1;

    /** Image format is YUV. */
    public static final int FORMAT_YUV = 2;

    /** Image format is Blue-Green-Red + Alpha. */
    public static final int FORMAT_BGR = 3;

    /** Image row stride is unknown. */
    public static final int STRIDE_UNKNOWN = 0;

    /** The rtcc instance to which this sink is subject to. */
    @NonNull
    private final Rtcc rtcc;

    /** Is the sink class teardown, ie cannot send media anymore? */
    private volatile boolean isTeardown;

    /** The call being emitted by this sink. */
    @NonNull
    final Call call;

    /**
     * Constructor.
     *
     * @param rtcc The rtcc instance.
     *
     * @param call The call being emitted by this sink.
     */
    Sink(@NonNull final Rtcc rtcc, @NonNull final Call call) {
        super();
        this.rtcc = rtcc;
        this.call = call;
    }

    /**
     * Get the rtcc instance to which this sink is subject to.
     *
     * @return rtcc The rtcc instance.
     */
    public @NonNull Rtcc rtcc() {
        return rtcc;
    }

    /**
     * Get the call being emitted by this sink.
     *
     * @return call The call being emitted by this sink.
     */
    public @NonNull Call call() {
        return call;
    }

    /**
     * Get the factor to apply to width and height for the scaled resolution to match the given resolution.
     *
     * @param width          The width of the original resolution.
     *
     * @param height         The height of the original resolution.
     *
     * @param maxResolution  The maximum resolution allowed.
     *
     * @return factor        The factor between current resolution (w x h) and scaled one ie (W x H = factor x w x h).
     */
    public static double scalingFactor(final int width, final int height, final int maxResolution) {
        // With a zero or negative dimension the factor stays 1, so callers get the original size
        // back unchanged.
        double factor = 1;
        if (width > 0 && height > 0) {
            final double maxDim = Math.max(width, height);
            final double minDim = Math.min(width, height);
            // Ratio of long side to short side, never below 1; the scaled image keeps this aspect
            // ratio.
            final double ratio = maxDim / minDim;

            // Short side of a rectangle with the same ratio whose area equals maxResolution.
            // Example: 1920x1080 with maxResolution 921600 gives ratio 1.777..., scaledMin =
            // sqrt(921600 / 1.777...) = 720.
            final double scaledMin = Math.sqrt(maxResolution / ratio);
            double factorMin = scaledMin / minDim;
            // Since ratio * scaledMin is the scaled long side, this equals factorMin up to
            // rounding; both give 720 / 1080 = 0.666... in the example, so the result is 1280x720.
            double factorMax = ratio * scaledMin / maxDim;

            // The smaller of the two is taken so rounding can never push the scaled area above
            // maxResolution. The factor exceeds 1 when the input is already smaller than
            // maxResolution, so it can upscale as well as downscale.
            factor = Math.min(factorMin, factorMax);
        }
        return factor;
    }

    /**
     * Ensure caller is on background thread.
     */
    protected void ensureBackgroundThread() {
        // Pushing frames calls into the media engine, so calls from the main looper are rejected
        // with an exception instead of returning false.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw RtccExceptions.newIllegalStateException("[Sink] must be use from a background thread");
        }
    }

    /**
     * Ensure state allows sending media: sink not teardown, rtcc connected and call active.
     *
     * @return boolean True if user can send data, false otherwise.
     */
    protected boolean ensureCanSendMedia() {
        // Checks run in order: teardown first, then rtcc connection, then call status; only the
        // last one goes through Preconditions, which logs on failure.
        if (ensureNotTeardown() && rtcc.status() == Rtcc.Status.CONNECTED) {
            return Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE);
        } else {
            return false;
        }
    }

    /**
     * Ensure sink is not teardown.
     *
     * @return boolean True if sink is not teardown false otherwise.
     */
    private boolean ensureNotTeardown() {
        // Once set by teardown() the flag is never cleared, so a torn down sink rejects every
        // later push.
        if (isTeardown) {
            log.i("Sink must not be [teardown]");
            return false;
        }
        return true;
    }

    /**
     * Teardown method.
     */
    void teardown() {
        // Volatile so pushes on background threads see the teardown without extra locking.
        this.isTeardown = true;
    }

    // Source-only marker annotations with no value constraints; the compiler does not check
    // orientation or format arguments against the constants.
    @Retention(RetentionPolicy.SOURCE)
    public @interface Orientation {}

    @Retention(RetentionPolicy.SOURCE)
    public @interface Format {}

    /**
     * Video sink related methods.
     */
    public static class Video extends Sink {
        @Deprecated public static final int MAX_DIMENSION_HIGH = 1280;
        @Deprecated public static final int MAX_DIMENSION_LOW = 720;

        /**
         * 1280 * 720 = 921600 pixels, the area that scalingFactor can be given to fit video
         * frames.
         */
        public static final int MAX_RESOLUTION = MAX_DIMENSION_HIGH * MAX_DIMENSION_LOW;

        public Video(@NonNull final Rtcc rtcc, @NonNull final Call call) {
            super(rtcc, call);
        }

        /**
         * Push a frame to the current video call.
         *
         * @param bitmap The pushed frame.
         *
         * @return boolean True if the frame was accepted by the media engine, false otherwise.
         */
        public boolean push(@Nullable Bitmap bitmap) {
            boolean result = false;
            // The thread check comes before the null check, so a null bitmap on the main thread
            // raises the thread error rather than the null error.
            ensureBackgroundThread();
            if (bitmap == null) {
                throw RtccExceptions.newNullPointerException("[bitmap] must not be null");
            } else if (ensureCanSendMedia()) {
                // The call must already be sending video; otherwise the frame is dropped with a
                // log entry and false is returned.
                if (!call.video().isSending()) {
                    log.e("[Call] is not ready to send video");
                } else if (bitmap.isRecycled()) {
                    log.e("[bitmap] must not be recycled");
                } else {
                    final int width = bitmap.getWidth();
                    final int height = bitmap.getHeight();
                    if (Preconditions.enforceVideoSize(log, width, height)) {
                        // Frames passed through this overload always go as BGR at orientation 0
                        // with an unknown row stride, whatever the bitmap's own config.
                        result = Jni.nSendVideoBitmap(bitmap, Sink.STRIDE_UNKNOWN, Sink.ORIENTATION_0, Sink.FORMAT_BGR);
                    }
                }
            }
            return result;
        }

        /**
         * Push a frame to the current video call.
         *
         * @param bitmap The pushed frame.
         *
         * @return boolean True if the frame was accepted by the media engine, false otherwise.
         */
        public boolean push(@Nullable final Bitmap bitmap,
                            final int rowStride,
                            @Orientation final int orientation,
                            @Format final int format) {
            boolean result = false;
            ensureBackgroundThread();
            if (bitmap == null) {
                throw RtccExceptions.newNullPointerException("[bitmap] must not be null");
            } else if (ensureCanSendMedia()) {
                if (!call.video().isSending()) {
                    log.e("[Call] is not ready to send video");
                } else if (bitmap.isRecycled()) {
                    log.e("[bitmap] must not be recycled");
                } else if (Preconditions.enforceVideoSize(log, bitmap.getWidth(), bitmap.getHeight())) {
                    result = Jni.nSendVideoBitmap(bitmap, rowStride, orientation, format);
                }
            }
            return result;
        }

        /**
         * Push a frame to the current video call.
         *
         * @param data        The pushed frame.
         * @param width       The frame width.
         * @param height      The frame height.
         * @param rowStride   The frame row stride.
         * @param orientation The frame orientation in degrees [0, 90, 180, 270].
         *
         * @return boolean True if the frame was accepted by the media engine, false otherwise.
         */
        public boolean push(final ByteBuffer data,
                            final int width,
                            final int height,
                            final int rowStride,
                            @Orientation final int orientation,
                            @Format final int format) {
            boolean result = false;
            ensureBackgroundThread();
            if (data == null) {
                throw RtccExceptions.newNullPointerException("[data] must not be null");
            } else if (ensureCanSendMedia()) {
                if (!call.video().isSending()) {
                    log.e("[Call] is not ready to send video");
                } else if (Preconditions.enforceVideoSize(log, width, height)) {
                    // Any value from 0 to 360 inclusive is accepted here, not only the four
                    // ORIENTATION constants; rowStride and format are passed through unchecked.
                    if (orientation < 0 || orientation > 360) {
                        log.e("[orientation] must be in range [0 - 360] but is [%d]", orientation);
                    } else {
                        result = Jni.nSendVideoByteBuffer(data, width, height, rowStride, orientation, format);
                    }
                }
            }
            return result;
        }

        /**
         * Push a frame to the current video call.
         *
         * @param data        The pushed frame.
         * @param width       The frame width.
         * @param height      The frame height.
         * @param rowStride   The frame row stride.
         * @param orientation The frame orientation in degrees [0, 90, 180, 270].
         *
         * @return boolean True if the frame was accepted by the media engine, false otherwise.
         */
        public boolean push(final byte[] data,
                            final int width,
                            final int height,
                            final int rowStride,
                            @Orientation final int orientation,
                            @Format final int format) {
            boolean result = false;
            ensureBackgroundThread();
            if (data == null) {
                throw RtccExceptions.newNullPointerException("[data] must not be null");
            } else if (ensureCanSendMedia()) {
                if (!call.video().isSending()) {
                    log.e("[Call] is not ready to send video");
                } else if (Preconditions.enforceVideoSize(log, width, height)) {
                    if (orientation < 0 || orientation > 360) {
                        log.e("[orientation] must be in range [0 - 360] but is [%d]", orientation);
                    } else {
                        result = Jni.nSendVideoByteArray(data, width, height, rowStride, orientation, format);
                    }
                }
            }
            return result;
        }

        /**
         * Push a frame ordered as BGR+A to the current video call.
         *
         * @param bitmap The pushed frame.
         *
         * @return boolean True if the frame was accepted by the media engine, false otherwise.
         */
        @Deprecated
        public boolean pushBGR(@Nullable final Bitmap bitmap) {
            // Same as push(bitmap), which already sends as BGR.
            return push(bitmap);
        }

        /**
         * Push a frame ordered as BGR+A to the current video call.
         *
         * @param bgra        The pushed frame.
         * @param width       The frame width. Must be > 1.
         * @param height      The frame height. Must be > 1.
         * @param orientation The frame orientation in degrees [0, 90, 180, 270].
         *
         * @return boolean True if the frame was accepted by the media engine, false otherwise.
         */
        @Deprecated
        public boolean push(byte[] bgra, @Size(min = 1) int width, @Size(min = 1) int height, @IntRange(from = 0, to = 360) int orientation) {
            // Delegates with an unknown row stride and BGR format; the size and range annotations
            // are lint hints only, and the real checks happen in the delegate.
            return push(bgra, width, height, STRIDE_UNKNOWN, orientation, Sink.FORMAT_BGR);
        }
    }

    /**
     * Screenshare sink related methods.
     */
    public static class Screenshare extends Sink {
        @Deprecated public static final int MAX_DIMENSION_HIGH = 1920;
        @Deprecated public static final int MAX_DIMENSION_LOW = 1080;

        /**
         * 1920 * 1080 = 2073600 pixels for screenshare frames.
         */
        public static final int MAX_RESOLUTION = MAX_DIMENSION_HIGH * MAX_DIMENSION_LOW;

        public Screenshare(@NonNull final Rtcc rtcc, @NonNull final Call call) {
            super(rtcc, call);
        }

        /**
         * Push a frame ordered as BGR+A to the current screenshare call.
         *
         * @param bitmap The pushed frame.
         *
         * @return boolean True if the frame was accepted by the media engine, false otherwise.
         */
        public boolean push(@Nullable Bitmap bitmap) {
            boolean result = false;
            ensureBackgroundThread();
            // Unlike Video, the null check runs only after ensureCanSendMedia, so a null frame
            // returns false without throwing when media cannot be sent.
            if (ensureCanSendMedia()) {
                if (bitmap == null) {
                    throw RtccExceptions.newNullPointerException("[bitmap] must not be null");
                }
                // Screenshare needs the call's screenshare channel, not its video channel, to be
                // sending.
                if (!call.screenshare().isSending()) {
                    log.e("[Call] is not ready to send screenshare");
                } else if (bitmap.isRecycled()) {
                    log.e("[bitmap] must not be recycled");
                } else if (Preconditions.enforceShareSize(log, bitmap.getWidth(), bitmap.getHeight())) {
                    result = Jni.nSendShareBitmap(bitmap, STRIDE_UNKNOWN, ORIENTATION_0, Sink.FORMAT_BGR);
                }
            }
            return result;
        }

        /**
         * Push a frame to the current screenshare call.
         *
         * @param bitmap      The pushed frame.
         * @param orientation The frame orientation in degrees [0, 90, 180, 270].
         *
         * @return boolean True if the frame was accepted by the media engine, false otherwise.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public boolean push(@Nullable final Bitmap bitmap,
                            final int rowStride,
                            @Orientation final int orientation,
                            @Format final int format) {
            boolean result = false;
            ensureBackgroundThread();
            if (ensureCanSendMedia()) {
                if (bitmap == null) {
                    throw RtccExceptions.newNullPointerException("[bitmap] must not be null");
                }
                if (!call.screenshare().isSending()) {
                    log.e("[Call] is not ready to send screenshare");
                } else if (bitmap.isRecycled()) {
                    log.e("[bitmap] must not be recycled");
                } else if (Preconditions.enforceShareSize(log, bitmap.getWidth(), bitmap.getHeight())) {
                    result = Jni.nSendShareBitmap(bitmap, rowStride, orientation, format);
                }
            }
            return result;
        }

        /**
         * Push a frame to the current screenshare call.
         *
         * @param data        The pushed frame.
         * @param width       The frame width.
         * @param height      The frame height.
         * @param orientation The frame orientation in degrees [0, 90, 180, 270].
         *
         * @return boolean True if the frame was accepted by the media engine, false otherwise.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public boolean push(@Nullable final ByteBuffer data,
                            final int width,
                            final int height,
                            final int rowStride,
                            @Orientation final int orientation,
                            @Format final int format) {
            boolean result = false;
            ensureBackgroundThread();
            // Unlike the video overloads, orientation is not range checked here; it goes to native
            // code as given.
            if (ensureCanSendMedia()) {
                if (data == null) {
                    throw RtccExceptions.newNullPointerException("[bitmap] must not be null");
                }
                if (!call.screenshare().isSending()) {
                    log.e("[Call] is not ready to send screenshare");
                } else if (Preconditions.enforceShareSize(log, width, height)) {
                    result = Jni.nSendShareByteBuffer(data, width, height, rowStride, orientation, format);
                }
            }
            return result;
        }

        /**
         * Push a frame to the current screenshare call.
         *
         * @param data        The pushed frame.
         * @param width       The frame width.
         * @param height      The frame height.
         * @param orientation The frame orientation in degrees [0, 90, 180, 270].
         *
         * @return boolean True if the frame was accepted by the media engine, false otherwise.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public boolean push(@Nullable final byte[] data,
                            final int width,
                            final int height,
                            final int rowStride,
                            @Orientation final int orientation,
                            @Format final int format) {
            boolean result = false;
            ensureBackgroundThread();
            if (ensureCanSendMedia()) {
                if (data == null) {
                    throw RtccExceptions.newNullPointerException("[bitmap] must not be null");
                }
                if (!call.screenshare().isSending()) {
                    log.e("[Call] is not ready to send screenshare");
                } else if (Preconditions.enforceShareSize(log, width, height)) {
                    result = Jni.nSendShareByteArray(data, width, height, rowStride, orientation, format);
                }
            }
            return result;
        }
    }
}
