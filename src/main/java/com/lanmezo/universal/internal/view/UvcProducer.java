/*
 * Captures frames from a USB (UVC) camera, draws its preview onto a TextureView's SurfaceTexture
 * and pushes each frame into a call's video sink. Public methods such as onStart, pause, resume,
 * snapshot, setProfile and onStop queue action codes on SenderHandler, which runs on its own
 * HandlerThread and calls the matching doXxx method there, so camera operations run one at a time.
 * SenderHandler is also the camera's FrameCallback: each live frame is pushed to the sink and
 * copied into lastFrame, which is replayed at about 30 fps while paused and saved as a JPEG for
 * snapshots. Starting the camera needs a bound call, an available surface and a connected device,
 * so several events re-request a start until all three hold. Results go back to the remote side
 * through DataChannelAction messages and to the UI through a weakly held OnCameraCallback, posted
 * on the main thread.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.uvc.Camera;
import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceListener;
import com.lanmezo.uvc.DeviceManager;
import com.lanmezo.uvc.FrameCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.Sink;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.internal.view.VideoProducerCameraView;
import net.midanex.sdk.util.Logger;

/**
 * {@link MyVideoProducer} implementation using captured frames ({@link com.lanmezo.uvc.FrameCallback}).
 */
public class UvcProducer implements
        MyScaleGestureDetector.OnScaleCallback,
        MyVideoProducer,
        DeviceListener {

    private static final Logger log = Logger.VIDEO_PRODUCER;
    private static final String TAG = "UvcProducer";
    private final Context context;

    /**
     * Set in onBind and cleared in onUnbind; while sink is null, onFrame and sendPausedFrame drop
     * every frame.
     */
    private Call call;
    private Sink.Video sink;
    /**
     * Holds zoom, autofocus and video profile. It is replaced by the call's own parameters on bind
     * and by a fresh default object on unbind, so values set before binding are lost at bind time.
     */
    private Call.Parameters parameters = new Call.Parameters();

    /**
     * The preview target; surface wraps surfaceTexture and both are set together in
     * onSurfaceTextureAvailable. doStart and doResume refuse to run while either is null.
     */
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    /**
     * Held weakly so the producer does not keep the view alive; every notification is posted to
     * the main thread and skipped if the referent has been collected or cleared by onUnbind.
     */
    @Nullable
    private WeakReference<MyVideoProducerCameraView.OnCameraCallback> cameraCallback;

    /**
     * Starts as a reference to null, so get() returns null until a texture has been supplied.
     */
    @NonNull
    private WeakReference<TextureView> textureViewReference = new WeakReference<>(null);

    @NonNull
    MyScaleGestureDetector scaleDetector;

    private Device device;
    /**
     * isStarted is flipped by onStart and onStop on the caller's thread; isCapturing becomes true
     * only after doStart or doUpdate has finished configuring the camera; senderHandler exists
     * only between onStart and onStop.
     */
    private boolean isStarted = false; // activity is started
    private boolean isCapturing = false; // device is capturing
    private SenderHandler senderHandler;

    public UvcProducer(Context context, Device device) {
        this.context = context;
        this.device = device;
        scaleDetector = new MyScaleGestureDetector(context, this);
    }

    public SurfaceTexture surfaceTexture() {
        return surfaceTexture;
    }

    public Device device() {
        return device;
    }

    /**
     * Only a weak reference is kept, so the caller must hold the callback strongly or
     * notifications silently stop.
     */
    public void setOnCameraCallback(MyVideoProducerCameraView.OnCameraCallback callback) {
        cameraCallback = new WeakReference<>(callback);
    }

    @Override
    public void onBind(@NonNull Call call, @NonNull Sink.Video sink) {
        Log.d(TAG, "onBind() called with: call = [" + call + "], sink = [" + sink + "]");
        this.call = call;
        this.sink = sink;
        // Taking the call's parameters object means later zoom, profile and autofocus changes
        // write into the call's own settings.
        this.parameters = call.parameters();
        // Seeds the pinch detector with the call's current zoom so a gesture continues from it
        // instead of from zero.
        scaleDetector.configure(call.parameters().cameraZoom());
    }

    /**
     * isPaused is true from doPause until doResume, doStop or a successful doStart; previewSize
     * stays null until the camera has started and then holds the size it actually reports.
     */
    private boolean isPaused;
    private Size previewSize;
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private OnScreenDebug debug = new OnScreenDebug();

    // region Lifecycle: onStart, onStop, onPause, onResume
    @Override
    public void onStart() {
        Log.d(TAG, "onStart() called");
        // Registers for permission events so a start that failed for lack of device access can be
        // retried in onDevicePermissionGranted.
        DeviceManager.instance(context).addDeviceListener(this);
        isStarted = true;
        // A new thread and handler are created on every start, because onStop quits the previous
        // thread through ACTION_TEARDOWN.
        HandlerThread handlerThread = new HandlerThread("UsbSenderHandlerThread");
        handlerThread.start();
        senderHandler = new SenderHandler(this, handlerThread);
        // This early start request returns at once unless a call is bound, a surface is available
        // and the device is connected; the surface and permission callbacks request it again
        // later.
        senderHandler.request(SenderHandler.ACTION_START);
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @SuppressLint("WrongThread")
    @Override
    public void onStop() {
        Log.d(TAG, "onStop() called");
        // isStarted is cleared before the stop is queued, but doStop does not check isStarted, so
        // the camera is still stopped.
        DeviceManager.instance(context).removeDeviceListener(this);
        isStarted = false;
        if (senderHandler != null) {
            // STOP is queued before TEARDOWN so doStop runs first; TEARDOWN then clears whatever
            // remains and quits the looper. Nulling senderHandler makes later pause, resume and
            // snapshot calls do nothing.
            senderHandler.request(SenderHandler.ACTION_STOP);
            senderHandler.request(SenderHandler.ACTION_TEARDOWN);
            senderHandler = null;
        }

        // Both branches end the same way: the view, texture and surface are forgotten, so the next
        // onSurfaceTextureAvailable treats any texture as new; they differ only in logging.
        TextureView textureView = textureViewReference.get();
        if (textureView != null && textureView.isAvailable()) {
            textureViewReference.clear(); // clear reference when the TextureView is destroyed
            surfaceTexture = null;
            surface = null;
        } else {
            textureViewReference.clear(); // clear reference when the TextureView is destroyed
            if (surfaceTexture != null) {
                Log.d(TAG, "onStop: surfaceTexture.release()");
                surfaceTexture = null;
            }
            if (surface != null) {
                Log.d(TAG, "onStop: surface.release()");
                surface = null;
            }
        }
    }

    @Override
    public void onUnbind() {
        Log.d(TAG, "onUnbind() called");
        this.call = null;
        this.sink = null;
        // Resetting to a default object keeps parameters non-null for the setters and for doStart
        // after the call is gone.
        this.parameters = new Call.Parameters();
        if (cameraCallback != null) {
            cameraCallback.clear();
        }
    }
    // endregion

    // region Texture callbacks
    public void onSurfaceTextureAvailable(TextureView textureView, SurfaceTexture surfaceTexture) {
        Log.d(TAG, "onSurfaceTextureAvailable() called with: textureView = [" + textureView + "], surface = [" + surfaceTexture + "]");
        // Receiving the same texture again returns early, so no second Surface is created and no
        // extra start is queued.
        if (this.surfaceTexture == surfaceTexture) {
            Log.d(TAG, "onSurfaceTextureAvailable: same SurfaceTexture");
            return;
        }

        this.textureViewReference = new WeakReference<>(textureView);
        this.surfaceTexture = surfaceTexture;
        this.surface = new Surface(this.surfaceTexture);

        // senderHandler is non-null whenever isStarted is true, since both are set in onStart and
        // cleared in onStop. Repeated START requests collapse in handleMessage, which removes
        // queued duplicates.
        if (isStarted) { // if the activity is started
            if (!isCapturing) { // if not already capturing
                senderHandler.request(SenderHandler.ACTION_START); // start capturing
            } else {
                senderHandler.request(SenderHandler.ACTION_START); // start capturing
            }
        }
    }
    // endregion

    // region DeviceListener implementation
    @Override
    public void onDeviceAttached(@NonNull Device device) {

    }

    @Override
    public void onDeviceDetached(@NonNull Device device) {

    }

    @Override
    public void onDevicePermissionGranted(@NonNull Device device) {
        Log.d(TAG, "onDevicePermissionGranted() called with: device = [" + device + "]");
        // Retries only when the producer is started and the camera is not yet capturing, so an
        // already running preview is left alone.
        if (isStarted && !isCapturing) {
            senderHandler.request(SenderHandler.ACTION_START);
        }
    }

    @Override
    public void onDevicePermissionDenied(@NonNull Device device) {

    }
    // endregion

    public void teardown() {
        if (call != null) {
            VideoModule video = call.video();
            if (video.producer() == this) {
                video.releaseProducer();
            }
        }
    }

    // region VideoProducer implementation
    @Override
    public Size getPreviewSize() {
        return previewSize;
    }

    /**
     * Runs on the handler thread. Each guard logs and returns with isCapturing still false, so a
     * later START request can retry from scratch.
     */
    private void doStart() {
        Log.d(TAG, "doStart() called");
        if (call == null) {
            Log.e(TAG, "doStart: call is null");
            return;
        }

        if (!isStarted) {
            Log.e(TAG, "doStart: !isStarted");
            return;
        }

        if (surfaceTexture == null) {
            Log.e(TAG, "doStart: surfaceTexture is null");
            return;
        }

        if (surface == null) {
            Log.e(TAG, "doStart: surface is null");
            return;
        }

        if (device == null) {
            Log.e(TAG, "doStart: device is null");
            return;
        }

        if (!device.isConnected()) {
            Log.e(TAG, "doStart: device is not connected");
            return;
        }

        Camera camera = device.getCamera();
        try {
            // The preview display is attached before the size is chosen and the preview started.
            camera.setPreviewDisplay(surface);

            // try to set preview size early
            VideoModule.Profile profile = parameters.videoProfile();
            if (profile != null) {
                // The profile's high and low fields are used as width and height. If the camera
                // settles on another size, that size is applied again: asking for 1280x720 and
                // reading back 640x480 ends with setPreviewSize(640, 480).
                camera.setPreviewSize(profile.high, profile.low);
                com.lanmezo.uvc.Size size = camera.getPreviewSize();
                if (size != null && (size.width != profile.high || size.height != profile.low)) {
                    camera.setPreviewSize(size.width, size.height); // get supported
                }
            }

            /*
                PreviewSize must be set and received before setting the callback
             */

            camera.startPreview();

            camera.updateCameraParams();

            // The handler itself receives frames; the callback is registered only after the
            // preview is running and its parameters are updated.
            camera.setFrameCallback(senderHandler, 4);

            // Zoom is stored as a fraction from 0 to 1 while the camera takes an integer percent,
            // so 0.35 becomes 35.
            camera.setZoom((int) (parameters.cameraZoom() * 100));

            camera.setAutoFocus(parameters.cameraAutofocus());

            // Reached only when every camera call above succeeded; any exception leaves
            // isCapturing false and skips the notifications below.
            isCapturing = true;
            isPaused = false;

        } catch (Exception e) {
            Log.e(TAG, "doStart: ", e);
            return;
        }

        com.lanmezo.uvc.Size size = camera.getPreviewSize();
        // When the camera reports no size, 640x480 is assumed; onFrame, paused sending and
        // snapshots all read this as the frame dimensions.
        previewSize = size == null ? new Size(640, 480) : new Size(size.width, size.height);

        DataChannelAction.STARTED_CAMERA.send();

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraCallback != null) {
                    VideoProducerCameraView.OnCameraCallback onCameraCallback = cameraCallback.get();
                    if (onCameraCallback != null) {
                        onCameraCallback.onCameraStart();
                    }
                }
            }
        });
    }

    /**
     * Unlike doStart it checks neither call nor isStarted, so it still runs when queued by onStop
     * after isStarted was cleared. If the device is gone it returns without touching isCapturing
     * or previewSize.
     */
    private void doStop() {
        Log.d(TAG, "doStop() called");
        if (device == null) {
            Log.e(TAG, "doStart: device is null");
            return;
        }

        if (!device.isConnected()) {
            Log.e(TAG, "doStop: device is not connected");
            return;
        }

        DataChannelAction.STOPPED_CAMERA.send();

        Camera camera = device.getCamera();
        try {
            // Removing the frame callback before stopping the preview stops onFrame deliveries
            // first.
            camera.setFrameCallback(null, 4);
            camera.stopPreview();
            isCapturing = false;
        } catch (Exception e) {
            Log.e(TAG, "doStop: ", e);
        }
        // Cleared even if stopping threw, so onFrame and sendPausedFrame drop anything that still
        // arrives.
        previewSize = null;
        isPaused = false;

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraCallback != null) {
                    VideoProducerCameraView.OnCameraCallback onCameraCallback = cameraCallback.get();
                    if (onCameraCallback != null) {
                        onCameraCallback.onCameraStop();
                    }
                }
            }
        });
    }

    @Override
    public void resume() {
        if (senderHandler != null) {
            senderHandler.sendEmptyMessage(SenderHandler.ACTION_RESUME);
            return;
        }
    }

    @Override
    public boolean isPaused() {
        return isPaused;
    }

    /**
     * Runs on the handler thread and requires an active capture and a surface.
     */
    private void doResume() {
        Log.d(TAG, "doResume() called");
        if (call == null) {
            Log.e(TAG, "doResume: call is null");
            return;
        }

        if (!isStarted) {
            Log.e(TAG, "doResume: !isStarted");
            return;
        }

        if (!isCapturing) {
            Log.e(TAG, "doResume: !isCapturing");
            return;
        }

        if (surfaceTexture == null) {
            Log.e(TAG, "doResume: surfaceTexture is null");
            return;
        }

        if (surface == null) {
            Log.e(TAG, "doResume: surface is null");
            return;
        }

        if (device == null) {
            Log.e(TAG, "doResume: device is null");
            return;
        }

        // Clearing isPaused lets onFrame push live frames again and ends the paused-frame loop,
        // because sendPausedFrame returns without re-posting once it sees isPaused false.
        isPaused = false;
        try {
            device.getCamera().setPreviewDisplay(surface);

            DataChannelAction.STOPPED_HOLD.send();
        } catch (Exception e) {
            log.e("Error while resuming the preview", e);
            // After a failure the camera counts as not capturing and has no size, so a new START
            // is needed; the UI resume callback below is posted either way.
            isCapturing = false;
            previewSize = null;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraCallback != null) {
                    VideoProducerCameraView.OnCameraCallback onCameraCallback = cameraCallback.get();
                    if (onCameraCallback != null) {
                        onCameraCallback.onCameraResume();
                    }
                }
            }
        });
    }

    @Override
    public void pause() {
        if (senderHandler != null) {
            senderHandler.sendEmptyMessage(SenderHandler.ACTION_PAUSE);
        }
    }

    private void doPause() {
        Log.d(TAG, "doPause() called");
        // Pausing is ignored unless the camera is capturing on a connected device.
        if (!isCapturing || senderHandler == null || device == null || !device.isConnected()) {
            return;
        }

        isPaused = true;
        // Detaches the local preview; isPaused makes onFrame drop live frames from now on.
        device.getCamera().setPreviewDisplay((Surface) null);
        // Sent without a buffer, so handleMessage falls back to lastFrame; sendPausedFrame then
        // re-posts the message with that buffer about every 33 ms. If no frame was ever captured,
        // nothing is sent.
        senderHandler.sendEmptyMessage(SenderHandler.ACTION_SEND_FRAME);

        DataChannelAction.STARTED_HOLD.send();

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraCallback != null) {
                    VideoProducerCameraView.OnCameraCallback onCameraCallback = cameraCallback.get();
                    if (onCameraCallback != null) {
                        onCameraCallback.onCameraPause();
                    }
                }
            }
        });
    }

    public void snapshot() {
        if (senderHandler != null) {
            senderHandler.sendEmptyMessage(SenderHandler.ACTION_SNAPSHOT);
        }
    }

    /**
     * Runs on the handler thread and saves lastFrame, the copy kept by onFrame; while paused this
     * is the frame captured just before the pause.
     */
    private void doSnapshot() {
        Log.d(TAG, "doSnapshot() called");
        if (!isCapturing || senderHandler == null || device == null || !device.isConnected()) {
            return;
        }

        // A null lastFrame fails inside saveSnapshot's try block, which deletes the file and
        // returns null, so nothing further happens.
        final File file = saveSnapshot(context, senderHandler.lastFrame, previewSize);
        if (file == null) {
            return;
        }

        // Uses the SDK's current call rather than the bound call field.
        Call current = Rtcc.instance().call().get();
        if (current == null) {
            return;
        }

        ScreenshareModule screenshare = current.screenshare();
        // When a screenshare is already being received, the file is saved but nothing is shared
        // and the UI is not told.
        if (!screenshare.isReceiving()) {
            if (!screenshare.isSending()) {
                screenshare.start();
            }

            // The mode and file URI go into the bound parameters' extras; screen sharing is
            // started only if it is not already being sent.
            Bundle bundle = parameters.extras();
            bundle.putSerializable("SCREENSHARE_MODE", CallActivity.ScreenshareProducerMode.IMAGE_CAMERA);
            bundle.putParcelable("SCREENSHARE_URI", Uri.fromFile(file));

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (cameraCallback != null) {
                        MyVideoProducerCameraView.OnCameraCallback onCameraCallback = cameraCallback.get();
                        if (onCameraCallback != null) {
                            onCameraCallback.onCameraSnapshot(file);
                        }
                    }
                }
            });
        }
    }

    /**
     * Reads the buffer as NV21 data of the given size and compresses it at quality 100 into the
     * app's private files directory, named by the current time in milliseconds. A 640x480 NV21
     * frame holds 640 * 480 * 3 / 2 = 460800 bytes.
     */
    @WorkerThread
    private static File saveSnapshot(@NonNull Context context, ByteBuffer buffer, Size size) {
        log.d("Snapshot PictureSize:" + size.width + "x" + size.height);
        String filename = System.currentTimeMillis() + ".jpg";
        try {
            FileOutputStream fileOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            // Rewinds first because onFrame's put leaves the position at the end of the copied
            // data.
            buffer.rewind();
            byte[] rawImage = new byte[buffer.remaining()];
            buffer.get(rawImage);
            YuvImage image = new YuvImage(rawImage, ImageFormat.NV21, size.width, size.height, null);
            image.compressToJpeg(new Rect(0, 0, size.width, size.height), 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure removes the partial file and returns null, which doSnapshot treats as
            // "no snapshot".
            context.deleteFile(filename);
            return null;
        }

        return new File(context.getFilesDir(), filename);
    }

    /**
     * RESTART runs doStop then doStart back to back on the handler thread, and is queued only
     * while the camera is capturing.
     */
    private void restartOnlyIfAlreadyStarted() {
        if (isStarted && isCapturing && senderHandler != null) {
            senderHandler.request(SenderHandler.ACTION_RESTART);
        }
    }

    private void update() {
        if (senderHandler != null) {
            senderHandler.sendEmptyMessage(SenderHandler.ACTION_UPDATE);
        }
    }

    /**
     * Reapplies the current profile, zoom and autofocus to a running camera. It does nothing
     * unless the camera is capturing, so changes made before a start take effect in doStart
     * instead.
     */
    private void doUpdate() {
        Log.d(TAG, "doUpdate() called");
        if (device == null) {
            Log.e(TAG, "doStart: device is null");
            return;
        }

        if (!device.isConnected()) {
            Log.e(TAG, "doUpdate: device is not connected");
            return;
        }

        if (!isCapturing) {
            Log.e(TAG, "doUpdate: !isCapturing");
            return;
        }

        Camera camera = device.getCamera();

        // Stop and reset
        if (!isPaused) {
            // The preview is stopped only when not paused.
            camera.stopPreview();
        }
        camera.setFrameCallback(null, 4);
        // isCapturing stays false during reconfiguration, so setZoom leaves the camera alone until
        // it is set true again at the end.
        isCapturing = false;

        // Update
        camera.setPreviewDisplay(surface);

        // Set preview size
        VideoModule.Profile profile = parameters.videoProfile();
        if (profile != null) {
            camera.setPreviewSize(profile.high, profile.low);
            com.lanmezo.uvc.Size size = camera.getPreviewSize();
            if (size != null && (size.width != profile.high || size.height != profile.low)) {
                camera.setPreviewSize(size.width, size.height); // get supported
            }
        }
        // The size is read before the preview restarts and falls back to 640x480 as in doStart.
        com.lanmezo.uvc.Size size = camera.getPreviewSize();

        // Restart
        camera.startPreview();

        // Update UVC
        camera.updateCameraParams();

        // Set frame callback
        camera.setFrameCallback(senderHandler, 4);
        camera.setZoom((int) (parameters.cameraZoom() * 100));
        camera.setAutoFocus(parameters.cameraAutofocus());

        previewSize = size == null ? new Size(640, 480) : new Size(size.width, size.height);
        isCapturing = true;
    }
    // endregion

    // region Manage zoom
    @Override
    public void onScale(@FloatRange(from = 0, to = 1) float scaleFactor) {
        setZoom(scaleFactor);
    }

    /**
     * The value is always stored in parameters, so the next start applies it. While capturing, the
     * camera's real zoom is read back for the message: asking for 0.5 sends 50 to the camera, and
     * if it settles at 40 then 0.4 is reported.
     */
    public void setZoom(float percent) {
        if (log.d) log.d("setZoom(%f)", percent);
        parameters.cameraZoom(percent);
        if (isCapturing && device != null && device.isConnected()) {
            device.getCamera().setZoom((int) (percent * 100));
            percent = getZoom(); // get real value
        }
        DataChannelAction.ZOOMED_CAMERA.send(ViewUtils.floatPercentToIntPercent(percent));
    }

    public void resetZoom() {
        log.d("resetZoom()");
        scaleDetector.reset();
        setZoom(0);
    }

    /**
     * Converts the camera's integer percent back to a fraction, and returns 0 when no device is
     * connected.
     */
    public float getZoom() {
        return device != null && device.isConnected() ?
                (float) device.getCamera().getZoom() / 100 : 0;
    }

    /**
     * Zoom is offered whenever the producer is started, even before the camera captures.
     */
    public boolean isZoomAvailable() {
        return isStarted();
    }
    // endregion

    // region Change profile
    public void setProfile(VideoModule.Profile profile) {
        if (log.d) log.d("setProfile(%s)", profile);
        parameters.videoProfile(profile);
        update(); // update UVC camera
    }

    public VideoModule.Profile getProfile() {
        return parameters.videoProfile();
    }
    // endregion

    // region Manage autofocus
    public void setAutoFocusEnabled(boolean enabled) {
        if (log.d) log.d("setAutoFocusEnabled(%b)", enabled);
        parameters.cameraAutofocus(enabled);
        update();
    }

    public boolean isAutofocusEnabled() {
        return parameters.cameraAutofocus();
    }

    public boolean isAutofocusAvailable() {
        return true;
    }
    // endregion

    @Override
    public OnScreenDebug onScreenDebug() {
        return debug;
    }

    /**
     * Sender handler.
     */
    private static class SenderHandler extends Handler implements FrameCallback {

        /**
         * Integer division gives 33 ms between paused frames.
         */
        private final static long TIMEOUT = 1000 / 30; // 30 FPS (33 ms)

        private static final int ACTION_TEARDOWN = -1;

        private static final int ACTION_START = 1;
        private static final int ACTION_STOP = 2;

        private static final int ACTION_PAUSE = 3;
        private static final int ACTION_RESUME = 4;

        private static final int ACTION_RESTART = 5;
        private static final int ACTION_SEND_FRAME = 6;

        private static final int ACTION_SNAPSHOT = 7;

        private static final int ACTION_UPDATE = 8;

        private final WeakReference<UvcProducer> reference;
        private final HandlerThread handlerThread;
        /**
         * Direct copy of the most recent live frame, reused while the frame capacity is unchanged;
         * paused sending and snapshots read it.
         */
        private ByteBuffer lastFrame;

        public SenderHandler(UvcProducer producer, HandlerThread handlerThread) {
            super(handlerThread.getLooper());
            this.reference = new WeakReference<>(producer);
            this.handlerThread = handlerThread;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            UvcProducer producer = reference.get();

            switch (msg.what) {
                case ACTION_START:
                    // Removing queued duplicates means a burst of start requests, such as
                    // surface-available plus permission-granted, runs doStart once.
                    removeMessages(ACTION_START); // clear any deferred start
                    if (producer != null) {
                        producer.doStart();
                    }
                    break;
                case ACTION_STOP:
                    removeMessages(ACTION_STOP); // clear any deferred stop
                    if (producer != null) {
                        producer.doStop();
                    }
                    break;
                case ACTION_PAUSE:
                    if (producer != null) {
                        producer.doPause();
                    }
                    break;
                case ACTION_RESUME:
                    if (producer != null) {
                        producer.doResume();
                    }
                    break;
                case ACTION_RESTART:
                    if (producer != null) {
                        producer.doStop(); // stop
                        producer.doStart(); // restart
                    }
                    break;
                case ACTION_TEARDOWN: // quit the handlerThread
                    // Drops every pending message, including the delayed paused-frame loop, before
                    // quitting; messages posted after quit are not delivered.
                    removeCallbacksAndMessages(null);
                    lastFrame = null;
                    handlerThread.quit();
                    break;
                case ACTION_SEND_FRAME:
                    // if a paused frame exists use it
                    if (msg.obj instanceof ByteBuffer) {
                        sendPausedFrame((ByteBuffer) msg.obj);
                    } else if (lastFrame != null) {
                        // else use lastFrame
                        sendPausedFrame(lastFrame);
                    }
                    break;
                case ACTION_SNAPSHOT:
                    if (producer != null) {
                        producer.doSnapshot();
                    }
                    break;
                case ACTION_UPDATE:
                    if (producer != null) {
                        producer.doUpdate();
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Queues the action code with no payload.
         */
        public void request(int action) {
            sendEmptyMessage(action);
        }

        @Override
        public void onFrame(ByteBuffer byteBuffer) {
            UvcProducer producer = reference.get();
            if (producer == null) {
                return;
            }

            // the call has not been set
            Sink.Video sink = producer.sink;
            if (sink == null) {
                return;
            }

            // the camera has not started
            Size size = producer.previewSize;
            if (size == null) {
                return;
            }

            // the sender is not started
            if (!producer.isStarted || producer.isPaused) {
                return;
            }

            // the buffer is null
            if (byteBuffer == null) {
                return;
            }

            // reuse the copy buffer when the frame size is unchanged
            if (lastFrame == null || lastFrame.capacity() != byteBuffer.capacity()) {
                lastFrame = ByteBuffer.allocateDirect(byteBuffer.capacity());
                lastFrame.order(byteBuffer.order());
            } else {
                lastFrame.rewind();
            }

            // push the frame to the sink
            sink.push(byteBuffer, size.width, size.height, Sink.STRIDE_UNKNOWN, Sink.ORIENTATION_0, Sink.FORMAT_YUV);

            // keep the frame for snapshots
            lastFrame.put(byteBuffer);
        }

        // region Send last frame when paused
        private void sendPausedFrame(@NonNull ByteBuffer byteBuffer) {
            UvcProducer producer = reference.get();
            if (producer == null) {
                return;
            }

            // the call has not been set
            Sink.Video sink = producer.sink;
            if (sink == null) {
                return;
            }

            // the camera has not started
            Size size = producer.previewSize;
            if (size == null) {
                return;
            }

            // the sender is not started or not paused
            if (!producer.isStarted || !producer.isPaused) {
                return;
            }

            final long t1 = System.currentTimeMillis();

            boolean isPushed = sink.push(byteBuffer, size.width, size.height, Sink.STRIDE_UNKNOWN, Sink.ORIENTATION_0, Sink.FORMAT_YUV);
            // The time spent pushing is subtracted from the 33 ms period: a 10 ms push gives a 23
            // ms delay, a 40 ms push gives 0, and a failed push waits the full 33 ms.
            long delay = TIMEOUT;
            if (isPushed) {
                final long t2 = System.currentTimeMillis();
                long time = t2 - t1;
                delay = Math.max(0, TIMEOUT - time);
            }
            sendMessageDelayed(Message.obtain(this, ACTION_SEND_FRAME, byteBuffer), delay);
        }
        // endregion
    }
}
