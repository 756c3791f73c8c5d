/*
 * Captures Android camera preview frames into a TextureView and pushes each one to a call's video
 * sink, while also serving photo snapshots, OCR uploads and live camera settings. Lifecycle calls
 * (onStart, pause, resume, onStop, snapshot and OCR requests) are queued as messages to
 * SenderHandler, which runs them one at a time on its own HandlerThread, so the do* methods do all
 * camera work off the UI thread. Capture begins only once both onStart and
 * onSurfaceTextureAvailable have happened, since each posts START and doStart returns until both
 * flags are set. While paused, the last frame is pushed again on a timer paced by the framerate.
 * Results go back to the UI thread through uiHandler and to the remote side through
 * DataChannelAction messages.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.AnyThread;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.support.media.ExifInterface;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.ocr.OcrClient;
import com.lanmezo.universal.internal.service.UniversalService;
import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Trace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.WeakHashMap;

import net.midanex.sdk.Call;
import net.midanex.sdk.DataChannelModule;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.Sink;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.internal.view.VideoProducerCameraView;
import net.midanex.sdk.util.CameraUtils;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ScaleType;

@Keep
public class MyVideoProducerCameraView extends TextureView implements
        Camera.PreviewCallback,
        TextureView.SurfaceTextureListener,
        MyScaleGestureDetector.OnScaleCallback,
        MyVideoProducer, VideoProducer {

    private static final Logger log = Logger.VIDEO_PRODUCER;

    /**
     * Preview buffers are kept per call so a restart within the same call reuses them; weak keys
     * let them go once the call is collected. They are created again when a later preview size in
     * the same call needs more room than the kept ones.
     */
    private final static WeakHashMap<Call, Pair<ByteBuffer, ByteBuffer>> buffers = new WeakHashMap<>(1);

    /**
     * Set in onBind and cleared in onUnbind; call also keys the shared preview buffers and decides
     * how onMeasure sizes the view before a preview exists.
     */
    private Call call;
    private Sink.Video sink;
    private DataChannelModule dc;

    /**
     * Created in init on the constructing thread's looper; the worker thread uses it to post
     * layout updates and cameraCallback notifications.
     */
    private Handler uiHandler;

    /**
     * Assigned only after doStart has started the preview, and cleared by doStop or a failed
     * doResume; many setters below pass it to CameraUtils even when it is null.
     */
    private Camera camera;
    /**
     * Preview size turned to match the display, with width and height swapped when needed; null
     * whenever capture is off, which makes updateScaling hide the texture and onMeasure fall back.
     */
    private Size previewSize;
    /**
     * Size the camera delivers frames in, before any turn; every sink push and snapshot() use it
     * to read the NV21 bytes.
     */
    private Camera.Size previewSizeRaw;
    /**
     * Rotation in degrees passed with every pushed frame and applied by snapshot(); computed from
     * the camera source and display in doStart.
     */
    private int internalCorrection;

    /**
     * isStarted follows onStart/onStop, isPaused and isCapturing are changed by the worker-side
     * do* methods, and isSurfaceAvailable follows the TextureView surface callbacks.
     */
    private boolean isStarted;
    private boolean isPaused;
    private boolean isCapturing;
    private boolean isSurfaceAvailable;

    /**
     * Non-null from onStart until onStop; public requests become no-ops when it is null.
     */
    private @Nullable SenderHandler senderHandler;

    /**
     * Holds the capture settings; setters write into it so that a RESTART or a later resume picks
     * them up, and onUnbind replaces it with defaults.
     */
    private @NonNull Call.Parameters parameters = new Call.Parameters();
    private ScaleType scaleType = ScaleType.FIT;

    /**
     * Reused by updateScaling on every call; src keeps left and top at 0, so only its right and
     * bottom are set.
     */
    private final Matrix matrix = new Matrix();
    private final RectF src = new RectF();
    private final RectF dst = new RectF();

    final @NonNull OnScreenDebug debug = new OnScreenDebug();

    /**
     * Reused output of the ViewUtils measure helpers, so onMeasure allocates nothing.
     */
    private final @NonNull Dimension measureDim = new Dimension();

    /**
     * Label of this view used only in log lines.
     */
    private String who;

    /**
     * Enabled in doStart and disabled in doStop, so rotation flips trigger restarts only while the
     * camera is capturing.
     */
    private OrientationEventListener orientationEventListener;

    @Nullable
    private OnCameraCallback cameraCallback;

    /**
     * Runs the view's lifecycle work serially on its own HandlerThread and keeps the state for
     * repeating frames while paused. It holds the view weakly, so view-dependent commands are
     * skipped once the view is gone, while TEARDOWN and STILL still run.
     */
    private static class SenderHandler extends Handler {

        /**
         * Message codes: START to OCR drive view methods; TEARDOWN and STILL are handled by the
         * handler itself.
         */
        private final static int START = 1;
        private final static int RESUME = 2;
        private final static int RESTART = 3;
        private final static int PAUSE = 4;
        private final static int STOP = 5;
        private final static int TEARDOWN = 6;
        private final static int STILL = 7;
        private final static int SNAPSHOT = 8;
        private final static int OCR = 9;

        private final WeakReference<MyVideoProducerCameraView> reference;
        /**
         * Kept so TEARDOWN can quit the looper this handler was built on.
         */
        private final HandlerThread handlerThread;

        /**
         * Latest frame pushed while live; the paused loop pushes it again, doResume queues it back
         * as a camera buffer, and snapshot() converts it to a bitmap.
         */
        private byte[] lastFrame;

        /**
         * Milliseconds between pushes of the paused frame; the default of 1000 applies until
         * updateTimeout runs.
         */
        private long timeout = 1000;

        public SenderHandler(@NonNull MyVideoProducerCameraView view, @NonNull HandlerThread thread) {
            super(thread.getLooper());
            this.reference = new WeakReference<>(view);
            this.handlerThread = thread;
        }

        /**
         * Integer period from the framerate: 30 fps gives 1000/30 = 33.33, truncated by the cast
         * to 33 ms. A framerate of 0 gives positive infinity, which the cast turns into
         * Long.MAX_VALUE.
         */
        public void updateTimeout(Call.Parameters parameters) {
            timeout = (long) (1000f / parameters.videoFramerate());
        }

        /**
         * Pushes the stored frame once and schedules the next STILL, making a loop that runs while
         * the view stays started and paused; doResume breaks it by removing the pending STILL.
         */
        private void sendPause() {
            final MyVideoProducerCameraView view = reference.get();
            if (view == null) return;
            final Sink.Video sink = view.sink;
            final Camera.Size size = view.previewSizeRaw;
            final byte[] frame = lastFrame;
            // Any missing piece ends the loop, because no further STILL is scheduled on this path.
            if (!view.isStarted || !view.isPaused || frame == null || sink == null || size == null) {
                return;
            }
            final long start = System.currentTimeMillis();
            final boolean hit = sink.push(frame, size.width, size.height, Sink.STRIDE_UNKNOWN, view.internalCorrection, Sink.FORMAT_YUV);
            if (view.debug.isEnabled()) {
                view.debug.hit(hit);
                ((ViewGroup)view.getParent()).postInvalidate();
            }
            // After an accepted push the wait is shortened by the time the push took, and it never
            // goes below 0: timeout 33 with a 10 ms push waits 23 ms, and a 40 ms push waits 0. A
            // rejected push waits the full timeout.
            sendEmptyMessageDelayed(STILL, hit ? Math.max(0, timeout - (System.currentTimeMillis() - start)) : timeout);
        }

        /**
         * Called directly from onPreviewFrame rather than through a message; frames are dropped
         * unless the view is started, not paused and bound to a sink with a known raw size.
         */
        private void sendFrame(@NonNull byte[] frame) {
            final MyVideoProducerCameraView view = reference.get();
            if (view == null) return;
            final Sink.Video sink = view.sink;
            final Camera.Size size = view.previewSizeRaw;
            if (!view.isStarted || view.isPaused || sink == null || size == null) {
                return;
            }
            // Stored before the push so that the paused loop and snapshot() always see the newest
            // frame, even one the sink rejected.
            lastFrame = frame;
            boolean hit = sink.push(frame, size.width, size.height, Sink.STRIDE_UNKNOWN, view.internalCorrection, Sink.FORMAT_YUV);
            if (view.debug.isEnabled()) {
                view.debug.hit(hit);
                ((ViewGroup)view.getParent()).postInvalidate();
            }
            // The camera only fills buffers that were queued to it, so each frame's array is
            // handed back once pushed; without this the preview stops after the two buffers from
            // doStart are used.
            Camera camera = view.camera;
            if (camera != null) {
                camera.addCallbackBuffer(frame);
            }
        }

        /**
         * View-dependent codes run only while the view is still referenced; when the view is gone
         * they fall through to the second switch and reach the default case. RESTART stops and
         * starts again, so a new camera opens with the current parameters and display rotation.
         */
        @Override
        public synchronized void handleMessage(Message msg) {
            MyVideoProducerCameraView view = reference.get();
            if (view != null) {
                switch (msg.what) {
                    case START: {
                        view.doStart();
                        return;
                    }
                    case RESUME: {
                        view.doResume();
                        return;
                    }
                    case RESTART: {
                        view.doStop();
                        view.doStart();
                        return;
                    }
                    case PAUSE: {
                        view.doPause();
                        return;
                    }
                    case SNAPSHOT: {
                        view.doSnapshot(view.getContext().getApplicationContext());
                        return;
                    }
                    case OCR: {
                        view.doOcr(view.getContext().getApplicationContext(), msg.arg1);
                        return;
                    }
                    case STOP: {
                        view.doStop();
                        return;
                    }
                }
            }
            switch (msg.what) {
                case TEARDOWN: {
                    // Drops queued STILL and any other pending messages, releases the frame
                    // reference, and ends the thread; handler messages sent after quit are not
                    // delivered.
                    removeCallbacksAndMessages(null);
                    lastFrame = null;
                    handlerThread.quit();
                    break;
                }
                case STILL: {
                    sendPause();
                    break;
                }
                default: {
                    super.handleMessage(msg);
                    break;
                }
            }
        }

    }

    /**
     * Adds a notification for a saved snapshot file to the SDK camera callbacks.
     */
    public interface OnCameraCallback extends VideoProducerCameraView.OnCameraCallback {
        void onCameraSnapshot(File file);
    }

    /**
     * Each constructor finishes with init, so every inflation path sets up handlers and listeners.
     */
    public MyVideoProducerCameraView(Context context) {
        super(context);
        init();
    }

    public MyVideoProducerCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyVideoProducerCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Skipped in the layout editor, so uiHandler, scaleDetector and the orientation listener exist
     * only at runtime.
     */
    @SuppressWarnings("deprecation")
    private void init() {
        if (!isInEditMode()) {
            uiHandler = new Handler();
            who = ViewUtils.whoami(this);
            debug.init(this);
            scaleDetector = new MyScaleGestureDetector(getContext(), this);
            setSurfaceTextureListener(this);
            // Restarts the capture when the display flips by 180 degrees
            orientationEventListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
                private final Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                // Display.getRotation returns one of Surface.ROTATION_0 to ROTATION_270 (0 to 3),
                // so a difference of exactly 2 means a turn of 180 degrees: 0 and 2, or 1 and 3.
                private int previousRotation = display.getRotation();
                @Override
                public void onOrientationChanged(int i) {
                    // Unknown orientation, as when the device lies flat, leaves previousRotation
                    // unchanged.
                    if (i == OrientationEventListener.ORIENTATION_UNKNOWN) { return; }
                    int rotation = display.getRotation();
                    if (Math.abs(previousRotation - rotation) == 2) {
                        restartOnlyIfAlreadyStarted();
                    }
                    previousRotation = rotation;
                }
            };
        }
    }

    @Override
    public void onBind(@NonNull Call call, @NonNull Sink.Video sink) {
        log.d("onBind()");
        this.call = call;
        this.sink = sink;
        this.parameters = call.parameters();
        debug.bind(call);
        dc = Rtcc.instance().dataChannel();
        // apply saved zoom
        scaleDetector.configure(call.parameters().cameraZoom());
    }

    @Override
    public void onStart() {
        log.d("onStart()");
        isStarted = true;
        debug.start();
        HandlerThread thread = new HandlerThread("SenderHandlerThread");
        thread.start();
        senderHandler = new SenderHandler(this, thread);
        senderHandler.updateTimeout(parameters);
        senderHandler.sendEmptyMessage(SenderHandler.START);
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onStop() {
        log.d("onStop()");
        isStarted = false;
        isPaused = false;
        debug.stop();
        if (senderHandler != null) {
            senderHandler.sendEmptyMessage(SenderHandler.STOP);
            senderHandler.sendEmptyMessage(SenderHandler.TEARDOWN);
            senderHandler = null;
        }
    }

    @Override
    public void onUnbind() {
        log.d("onUnbind()");
        parameters = new Call.Parameters();
        debug.unbind();
        call = null;
        sink = null;
        dc = null;
        postRequestLayout();
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    @UiThread
    public void setScaleType(@NonNull ScaleType type) {
        if (log.d) log.d("setScaleType(%s)", type);
        scaleType = type;
        updateScaling();
    }

    public void setDebugEnabled(boolean enable) {
        if (log.d) log.d("setDebugEnabled(%b) %s", enable, who);
        debug.enable(enable);
    }

    public boolean isDebugEnabled() {
        return debug.isEnabled();
    }

    @AnyThread
    private void postRequestLayout() {
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }
    public void setOnCameraCallback(OnCameraCallback onCameraCallback) {
        this.cameraCallback = onCameraCallback;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        debug.updateScreenSize(w, h);
        updateScaling();
    }

    @UiThread
    private void updateScaling() {
        final Size previewSize = this.previewSize;
        if (previewSize == null) {
            matrix.setScale(0, 0);
            setTransform(matrix);
        } else {
            src.right = getWidth();
            src.bottom = getHeight();
            float previewWidth = previewSize.width;
            float previewHeight = previewSize.height;
            ViewUtils.applyScalingTo(scaleType, dst, previewWidth, previewHeight, src.right, src.bottom);
            matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
            setTransform(matrix);
        }
    }

    // Implementation of SurfaceTextureListener

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (log.d) log.d("onSurfaceTextureAvailable(%d, %d)", width, height);
        isSurfaceAvailable = true;
        if (senderHandler != null) {
            senderHandler.sendEmptyMessage(SenderHandler.START);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (log.d) log.d("onSurfaceTextureSizeChanged(%d, %d)", width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        log.d("onSurfaceTextureDestroyed() isStarted:" + isStarted + " isCapturing:" + isCapturing);
        isSurfaceAvailable = false;
        if (senderHandler != null) {
            senderHandler.sendEmptyMessage(SenderHandler.STOP);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) { }

    // Implementation of PreviewCallback

    @Override
    @WorkerThread
    public void onPreviewFrame(byte[] frame, Camera camera) {
        // The handler is read once into a local because onStop can null the field from another
        // thread.
        SenderHandler sender = senderHandler;
        if (sender != null && frame != null) {
            sender.sendFrame(frame);
        }
    }

    @SuppressLint("WrongThread")
    @WorkerThread
    private synchronized void doStart() {
        log.d("doStart()");
        // Preconditions
        if (!isStarted || !isSurfaceAvailable) return;
        // A second START, for example from both onStart and the surface callback, does nothing
        // once capture runs.
        if (isCapturing) return;
        final VideoModule.CameraSource source = parameters.cameraSource();
        if (source == null) return;

        isCapturing = true;
        isPaused = false;

        final Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Camera Init
        Camera camera;
        try {
            camera = CameraUtils.initCamera(parameters, display);
        } catch (RuntimeException e) {
            log.e("Unable to init Camera", e);

            //notify the user about the error
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), R.string.universal_error_camera_unavailable, Toast.LENGTH_LONG).show();
                }
            });

            camera = null;
        }
        if (camera == null) {
            isCapturing = false;
            log.e("Invalid Camera");
            return;
        }

        // Configuration & Start

        Camera.Size previewSize;
        try {
            final Camera.Parameters cameraParameters = camera.getParameters();
            previewSize = cameraParameters.getPreviewSize();
            camera.setPreviewTexture(getSurfaceTexture());
            Pair<ByteBuffer, ByteBuffer> pair = buffers.get(call);
            // Bytes for one frame: 640x480 in NV21, which ImageFormat reports as 12 bits per
            // pixel, needs 640 * 480 * 12 / 8 = 460800. Kept buffers are reused only when both are
            // at least that large.
            final int needed = previewSize.width * previewSize.height
                    * ImageFormat.getBitsPerPixel(cameraParameters.getPreviewFormat()) / 8;
            if (pair == null || pair.first.capacity() < needed || pair.second.capacity() < needed) {
                pair = Pair.create(
                        CameraUtils.createYuvByteBuffer(previewSize.width, previewSize.height),
                        CameraUtils.createYuvByteBuffer(previewSize.width, previewSize.height)
                );
                buffers.put(call, pair);
            }
            // Two buffers let one frame be pushed while the camera fills the other; sendFrame
            // hands each one back after use.
            camera.addCallbackBuffer(pair.first.array());
            camera.addCallbackBuffer(pair.second.array());
            camera.setPreviewCallbackWithBuffer(this);
            camera.startPreview();
        } catch (Exception e) {
            log.e("Error while starting the preview", e);
            isCapturing = false;
            camera.release();

            //notify the user about the error
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), R.string.universal_error_camera_unavailable, Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        // Published only after the preview runs, which is when sendFrame can start pushing.
        this.camera = camera;
        this.previewSizeRaw = previewSize;

        this.internalCorrection = CameraUtils.getInternalPreviewCorrection(source, display);

        int dr = display.getRotation();
        // The sensor orientation reduced to 0 or 90 is compared with the display rotation; when
        // they disagree the size is swapped. Example: sensor orientation 90 on a ROTATION_0
        // display turns 1280x720 into 720x1280, and orientation 270 reduces to 90 the same way.
        int absSo = source.orientation % 180;
        if ( (absSo == 0 && (dr == Surface.ROTATION_0 || dr == Surface.ROTATION_180)) ||
                ( absSo == 90 && (dr == Surface.ROTATION_90 || dr == Surface.ROTATION_270)) ) {
            this.previewSize = new Size(previewSize.width, previewSize.height);
        } else {
            this.previewSize = new Size(previewSize.height, previewSize.width);
        }

        debug.updateSharedSize(this.previewSize.width, this.previewSize.height, true);

        // Manage Flash
        DataChannelAction.STARTED_CAMERA.send();

		(isFlashAvailable() ? DataChannelAction.TORCH_AVAILABLE : DataChannelAction.TORCH_UNAVAILABLE).send();

        if (isFlashEnabled()) {
            DataChannelAction.STARTED_LIGHT.send();
        }

        // Scaling and layout read the new previewSize, so they run on the UI thread after it is
        // set.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                updateScaling();
                requestLayout();

                if (cameraCallback != null) {
                    cameraCallback.onCameraStart();
                }
            }
        });
        orientationEventListener.enable();
    }

    @WorkerThread
    private synchronized void doStop() {
        log.d("doStop()");

        if (!isCapturing) return;
        orientationEventListener.disable();
        isCapturing = false;
        isCapturing = false;
        isPaused = false;

        previewSize = null;
        previewSizeRaw = null;

        DataChannelAction.STOPPED_CAMERA.send();

        if (camera != null) {
            Camera camera = this.camera;
            this.camera = null;
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
                if (cameraCallback != null) {
                    cameraCallback.onCameraStop();
                }
            }
        });
    }

    /**
     * Only a running capture restarts; otherwise the new parameters are just read at the next
     * doStart.
     */
    private void restartOnlyIfAlreadyStarted() {
        if (isStarted && isCapturing && senderHandler != null) {
            senderHandler.sendEmptyMessage(SenderHandler.RESTART);
        }
    }

    // Implementation of MyVideoProducer & VideoProducer

    @Override
    public boolean isPaused() {
        return isPaused;
    }

    @UiThread
    @Override
    public void pause() {
        log.d("pause()");
        if (senderHandler != null)
            senderHandler.sendEmptyMessage(SenderHandler.PAUSE);
    }

    @WorkerThread
    private synchronized void doPause() {
        log.d("doPause()");
        final SenderHandler sender = senderHandler;
        if (isCapturing && sender != null && camera != null) {

            isPaused = true;
            camera.stopPreview();
            sender.sendPause();

            CameraUtils.setFlashEnabled(camera, false);

            DataChannelAction.STARTED_HOLD.send(dc);

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (cameraCallback != null) {
                        cameraCallback.onCameraPause();
                    }
                }
            });
        }
    }

    @UiThread
    @Override
    public void resume() {
        log.d("resume()");
        if (senderHandler != null)
            senderHandler.sendEmptyMessage(SenderHandler.RESUME);
    }

    @WorkerThread
    private synchronized void doResume() {
        log.d("doResume()");
        final Camera cam = camera;
        final SenderHandler sender = senderHandler;
        if (!isCapturing || sender == null || cam == null) return;
        isPaused = false;
        // Removes the pending STILL so the paused loop stops.
        sender.removeMessages(SenderHandler.STILL);
        try {
            cam.addCallbackBuffer(sender.lastFrame);
            cam.setPreviewCallbackWithBuffer(this);
            cam.startPreview();
            // Restores the torch from the stored setting, which doPause turned off without
            // changing it.
            if (parameters.cameraFlash()) CameraUtils.setFlashEnabled(camera, true);

            DataChannelAction.STOPPED_HOLD.send(dc);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (cameraCallback != null) {
                        cameraCallback.onCameraResume();
                    }
                }
            });

        } catch (Exception e) {
            log.e("Error while resuming the preview", e);
            isCapturing = false;
            camera = null;
            previewSize = null;
            previewSizeRaw = null;
            cam.release();
        }
    }

    @UiThread
    public void requestSnapshot() {
        log.d("snapshot()");
        if (senderHandler != null)
            senderHandler.sendEmptyMessage(SenderHandler.SNAPSHOT);
    }

    @WorkerThread
    @SuppressWarnings("deprecation")
    private synchronized void doSnapshot(@NonNull final Context context) {
        log.d("doSnapshot()");
        if (!isCapturing || isPaused) return;
        final SenderHandler sender = senderHandler;
        if (sender == null || camera == null) return;
        final VideoModule.CameraSource source = parameters.cameraSource();
        if (source == null) return;

        // Callback on snapshot
        Camera.PictureCallback callback = new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                final File file = saveSnapshot(context, source, data, camera);
                if (file != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cameraCallback != null) {
                                cameraCallback.onCameraSnapshot(file);
                            }
                        }
                    });
                }
                doResume();
            }

        };

        // Take the photo
        try {
            // Empty shutter and raw callbacks; only the JPEG callback does work.
            camera.takePicture(emptyShutterCallback(), emptyPictureCallback(), callback);
        } catch (Exception e) {
            Trace.e(e);
        }
    }

    /**
     * Writes the JPEG bytes to the app's private files directory under the current time in
     * milliseconds, then sets the EXIF orientation from the current display correction. A failed
     * write deletes the partial file and returns null; an EXIF error returns null but leaves the
     * file in place.
     */
    private static File saveSnapshot(@NonNull final Context context,
                                     @NonNull final VideoModule.CameraSource source,
                                     final byte[] data,
                                     final Camera camera) {
        // Picture size is read only for logging.
        final Camera.Size size = camera.getParameters().getPictureSize();
        log.d("Snapshot PictureSize:" + size.width + "x" + size.height);
        log.d("Snapshot orientation:" + source.orientation);
        final String name = System.currentTimeMillis() + ".jpg";
        // Save snapshot in application file dir
        try {
            // create a FileOutputStream object
            FileOutputStream fos = context.openFileOutput(name, Context.MODE_PRIVATE);
            // write the byte array to the file
            fos.write(data);
            // clean up
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            context.deleteFile(name);
            return null;
        }
        File snapshot = new File(context.getFilesDir(), name);
        try {
            ExifInterface exif = new ExifInterface(snapshot.getAbsolutePath());
            int edgeCorrection = CameraUtils.getInternalPreviewCorrection(source, ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
            log.d("Snapshot correction: " + edgeCorrection);
            int exifOrientation;
            // Maps degrees to EXIF values: 90 gives ORIENTATION_ROTATE_90, and both 0 and 360 give
            // NORMAL, as does any other value.
            switch (edgeCorrection) {
                case 0:
                case 360:
                    exifOrientation = ExifInterface.ORIENTATION_NORMAL;
                    break;
                case 90:
                    exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
                    break;
                case 180:
                    exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
                    break;
                case 270:
                    exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
                    break;
                default:
                    exifOrientation = ExifInterface.ORIENTATION_NORMAL;
                    break;
            }
            // -1 is returned when the tag is missing; UNDEFINED only logs a warning, and the new
            // value is written anyway.
            int currentExifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (currentExifOrientation == ExifInterface.ORIENTATION_UNDEFINED) {
                log.w("Snapshot exif orientation ignored, manual rotation required !");
            }
            log.d("Snapshot exif orientation: " + exifOrientationToString(currentExifOrientation) + " -> " + exifOrientationToString(exifOrientation));
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            exif.saveAttributes();
            // check
            exif = new ExifInterface(snapshot.getAbsolutePath());
            log.d("Snapshot exif orientation: " + exifOrientationToString(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1)));
        } catch (IOException e) {
            e.printStackTrace();
            snapshot = null;
        }
        return snapshot;
    }

    /**
     * Readable names of EXIF orientation values, used only in log lines.
     */
    private static String exifOrientationToString(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return "ORIENTATION_FLIP_HORIZONTAL left right reversed mirror";
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return "ORIENTATION_FLIP_VERTICAL upside down mirror";
            case ExifInterface.ORIENTATION_NORMAL:
                return "ORIENTATION_NORMAL";
            case ExifInterface.ORIENTATION_ROTATE_180:
                return "ORIENTATION_ROTATE_180";
            case ExifInterface.ORIENTATION_ROTATE_270:
                return "ORIENTATION_ROTATE_270 rotate 270 to right it";
            case ExifInterface.ORIENTATION_ROTATE_90:
                return "ORIENTATION_ROTATE_90 rotate 90 cw to right it";
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return "ORIENTATION_TRANSPOSE flipped about top-left <--> bottom-right axis";
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return "ORIENTATION_TRANSVERSE flipped about top-right <--> bottom-left axis";
            case ExifInterface.ORIENTATION_UNDEFINED:
                return "ORIENTATION_UNDEFINED";
            default:
                return "UNKNOWN";
        }
    }

    @UiThread
    public void requestOcr(int agent) {
        log.d("requestOcr()");
        SenderHandler sender = senderHandler;
        if (sender != null)
            sender.sendMessage(sender.obtainMessage(SenderHandler.OCR, agent, 0));
    }

    @WorkerThread
    @SuppressWarnings("deprecation")
    private synchronized void doOcr(@NonNull final Context context, final int agent) {
        log.d("doOcr()");
        if (!isCapturing || isPaused) {
            DataChannelAction.OCR_ERROR.send(dc);
            return;
        }
        final SenderHandler sender = senderHandler;
        if (sender == null || camera == null) {
            DataChannelAction.OCR_ERROR.send(dc);
            return;
        }
        final Configuration configuration =UniversalService.getConfiguration();
        final VideoModule.CameraSource source = parameters.cameraSource();
        if (configuration == null || source == null) {
            DataChannelAction.OCR_ERROR.send(dc);
            return;
        }

        // Callback on snapshot
        Camera.PictureCallback callback = new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                try {
                    OcrClient.UploadCallback callback = new OcrClient.UploadCallback() {
                        @Override
                        public void onUploadSuccess() {
                            DataChannelAction.OCR_SUCCESS.send(dc);
                        }

                        @Override
                        public void onUploadError() {
                            DataChannelAction.OCR_ERROR.send(dc);
                        }

                        @Override
                        public void onUploadFailure() {
                            DataChannelAction.OCR_ERROR.send(dc);
                        }
                    };
                    OcrClient.upload(configuration, data, source, agent, callback);
                } catch (Exception e) {
                    DataChannelAction.OCR_ERROR.send(dc);
                }
                // The preview restarts once upload returns or throws, whatever the upload result.
                doResume();
            }

        };

        // Take the photo
        try {
            camera.takePicture(emptyShutterCallback(), emptyPictureCallback(), callback);
        } catch (Exception e) {
            Trace.e(e);
        }
    }

    @AnyThread
    private @NonNull Camera.ShutterCallback emptyShutterCallback() {
        return new Camera.ShutterCallback() {
            @Override
            public void onShutter() { }
        };
    }

    @AnyThread
    private @NonNull Camera.PictureCallback emptyPictureCallback() {
        return new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) { }
        };
    }

    public void setSource(@NonNull VideoModule.CameraSource source) {
        // Stores the source and tells the remote side whether it is front or rear. The zoom then
        // resets to 0 and is reported, and a running capture restarts so the chosen camera is
        // opened.
        log.d("setSource(%s)", source);
        parameters.cameraSource(source);
        if (source.isFront()) {
            DataChannelAction.SETTED_CAMERA_FRONT.send(dc);
        } else {
            DataChannelAction.SETTED_CAMERA_REAR.send(dc);
        }
        resetZoom();
        restartOnlyIfAlreadyStarted();
    }

    public @Nullable
    VideoModule.CameraSource getSource() {
        return parameters.cameraSource();
    }

    public void setProfile(VideoModule.Profile profile) {
        // A profile change needs a new camera setup, so a running capture restarts.
        if (log.d) log.d("setProfile(%s)", profile);
        parameters.videoProfile(profile);
        restartOnlyIfAlreadyStarted();
    }

    public VideoModule.Profile getProfile() {
        return parameters.videoProfile();
    }

    public void setFramerate(int fps) {
        // Applied to the current camera and to the paused-frame interval; the stored value also
        // sets the timeout of the next sender thread.
        if (log.d) log.d("setFramerate(%d)", fps);
        parameters.videoFramerate(fps);
        CameraUtils.setPreviewFps(camera, fps);
        if (senderHandler != null) {
            senderHandler.updateTimeout(parameters);
        }
    }

    public int getFramerate() {
        return parameters.videoFramerate();
    }

    public void setFlashEnabled(boolean flash) {
        // Stored so that doResume can turn the torch back on after a pause.
        if (log.d) log.d("setFlashEnabled(%b)", flash);
        parameters.cameraFlash(flash);
        CameraUtils.setFlashEnabled(camera, flash);
    }

    public boolean isFlashEnabled() {
        return CameraUtils.isFlashEnabled(camera);
    }

    public boolean isFlashAvailable() {
        return CameraUtils.isFlashAvailable(camera);
    }

    public void setAutoFocusEnabled(boolean autofocus) {
        // Each setter stores the value in parameters and also applies it to the current camera;
        // each getter reads the live camera instead.
        if (log.d) log.d("setAutoFocusEnabled(%b)", autofocus);
        parameters.cameraAutofocus(autofocus);
        CameraUtils.setAutoFocusEnabled(camera, autofocus);
    }

    public boolean isAutofocusEnabled() {
        return CameraUtils.isAutoFocusEnabled(camera);
    }

    public boolean isAutofocusAvailable() {
        return CameraUtils.isAutofocusAvailable(camera);
    }

    public void setStabilizationEnabled(boolean stabilization) {
        if (log.d) log.d("setStabilizationEnabled(%b)", stabilization);
        parameters.cameraStabilization(stabilization);
        CameraUtils.setStabilizationEnabled(camera, stabilization);
    }

    public boolean isStabilizationEnabled() {
        return CameraUtils.isStabilizationEnabled(camera);
    }

    public boolean isStabilizationAvailable() {
        return CameraUtils.isStabilizationAvailable(camera);
    }

    public void setColorEffect(String effect) {
        if (log.d) log.d("setEffect(%s)", effect);
        parameters.cameraEffect(effect);
        CameraUtils.setEffect(camera, effect);
    }

    public String getColorEffect() {
        return CameraUtils.getEffect(camera);
    }

    public boolean isColorEffectAvailable(String effect) {
        return CameraUtils.isEffectAvailable(camera, effect);
    }

    @SuppressWarnings("deprecation")
    public void setZoom(float zoom) {
        if (log.d) log.d("setZoom(%f)", zoom);
        parameters.cameraZoom(zoom);
        if (isCapturing) {
            CameraUtils.setZoom(camera, zoom);
            zoom = getZoom();
        }
        DataChannelAction.ZOOMED_CAMERA.send(dc, ViewUtils.floatPercentToIntPercent(zoom));
    }

    public void resetZoom() {
        // Resets the pinch detector too, so the next gesture starts from zero zoom.
        log.d("resetZoom()");
        scaleDetector.reset();
        setZoom(0);
    }

    public float getZoom() {
        return CameraUtils.getZoom(camera);
    }

    public boolean isZoomAvailable() {
        return CameraUtils.isZoomAvailable(camera);
    }

    public String dump() {
        return CameraUtils.dump(camera);
    }

    // Implementation of MyVideoProducer

    @Override
    public Size getPreviewSize() {
        return previewSize;
    }

    @Override
    public OnScreenDebug onScreenDebug() {
        return debug;
    }

    // Implementation of View

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Size previewSize = this.previewSize;
        final Call call = this.call;
        if (previewSize != null) {
            ViewUtils.measureWithPreviewSize(measureDim, previewSize, widthMeasureSpec, heightMeasureSpec);
        } else if (call != null) {
            ViewUtils.measureWithVideoProfile(measureDim, call.parameters().videoProfile(), getResources().getBoolean(R.bool.universal_isPortrait), widthMeasureSpec, heightMeasureSpec);
        } else {
            ViewUtils.measureWithSpecs(measureDim, widthMeasureSpec, heightMeasureSpec);
        }
        setMeasuredDimension(measureDim.width, measureDim.height);
    }

    // Implementation of OnScaleCallback

    @Override
    public void onScale(float scale) {
        setZoom(scale);
    }

    /**
     * Created in init and set up from the call's saved zoom in onBind.
     */
    @NonNull
    MyScaleGestureDetector scaleDetector;

    /**
     * Runs on the caller's thread against the current camera. When auto focus is supported it
     * switches the focus mode to it, which stays set afterwards, and starts one focus pass whose
     * result is ignored.
     */
    public void onRequestFocus() {
        Trace.d("onRequestFocus ");
        final Camera cam = camera;
        if (cam == null) return;
        final Camera.Parameters cameraParameters = cam.getParameters();

        final String mode = Camera.Parameters.FOCUS_MODE_AUTO;

        if (CameraUtils.isFocusModeAvailable(cam, mode)) {
            cameraParameters.setFocusMode(mode);
            cam.setParameters(cameraParameters);
            cam.autoFocus(new Camera.AutoFocusCallback() {
                /**
                 * Called when the camera auto focus completes.
                 *
                 * @param success true if focus was successful, false if otherwise
                 * @param camera  the Camera service object
                 * @see Camera#autoFocus(Camera.AutoFocusCallback)
                 */
                @Override
                public void onAutoFocus(boolean success, Camera camera) { }
            });
        }
    }


    /**
     * Builds a bitmap from the last pushed frame instead of taking a picture, so it works while
     * paused and without stopping the preview. The NV21 bytes are compressed to a JPEG at quality
     * 100 and decoded, then rotated by internalCorrection, so a 640x480 frame with correction 90
     * becomes 480x640. The wrapper's drawing is then painted on top when the parent is a
     * MyVideoProducerWrapper. Returns null without a sender, frame or raw size.
     */
    @Nullable
    public Bitmap snapshot() {
        Bitmap bitmap = null;
        final SenderHandler sender = senderHandler;
        if (sender == null) {
            return null;
        }
        byte[] data = sender.lastFrame;
        Camera.Size size = this.previewSizeRaw;
        if (data != null && data.length != 0 && size != null) {
            final YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, size.width, size.height), 100, out);
            byte[] imageBytes = out.toByteArray();
            Util.silentlyClose(out);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A mutable decode lets the bitmap back the Canvas below when no rotation replaces it.
            options.inMutable = true;

            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
            if (internalCorrection == 90 || internalCorrection == 180 || internalCorrection == 270) {
                final Matrix matrix = new Matrix();
                matrix.postRotate(internalCorrection);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            final ViewParent parent = getParent();
            if (parent instanceof MyVideoProducerWrapper) {
                final int w = bitmap.getWidth(), h = bitmap.getHeight();
                final Canvas canvas = new Canvas(bitmap);
                ((MyVideoProducerWrapper) parent).drawing.draw(canvas, new Rect(0, 0, w, h));
            }

        }
        return bitmap;
    }

}
