/*
 * Shows the device camera preview in a TextureView and pushes each preview frame to the video sink
 * of a bound call. Lifecycle calls (onBind, onStart, onStop, onUnbind), surface texture callbacks
 * and the public pause, resume and parameter setters post messages to a SenderHandler running on
 * its own HandlerThread, which runs doStart, doStop, doPause and doResume. Capture begins only
 * once the view is started and its surface exists, in whichever order they arrive. Frames fill two
 * reusable callback buffers kept per call, are pushed to the sink and then handed back to the
 * camera. While paused, the last frame is re-pushed on a timer derived from the framerate, and
 * measuring and the transform matrix follow the preview size as oriented for the display.
 */
package net.midanex.sdk.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.AnyThread;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.WeakHashMap;

import net.midanex.sdk.Call;
import net.midanex.sdk.Sink;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.CameraUtils;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Permission;
import net.midanex.sdk.util.ScaleType;
import net.midanex.sdk.util.ViewUtils;

@Keep
public class VideoProducerCameraView extends TextureView implements Camera.PreviewCallback, TextureView.SurfaceTextureListener, VideoProducer {

  // region STATIC

  private static final Logger log = Logger.VIDEO_PRODUCER;

  /**
   * Checked in doStart before any camera is opened.
   */
  private static final @NonNull Permission[] PERMISSIONS = new Permission[]{Permission.CAMERA};

  /**
   * Holds the two preview callback buffers for each call; the WeakHashMap key lets an entry go
   * once its Call is no longer strongly reachable elsewhere.
   */
  private static final WeakHashMap<Call, Pair<ByteBuffer, ByteBuffer>> buffers = new WeakHashMap<>(1);

  // endregion STATIC

  // region FIELDS

  private @NonNull Call.Parameters parameters = new Call.Parameters();

  /**
   * Set in onBind and cleared in onUnbind; measuring falls back to the call's video profile when
   * no preview size is known.
   */
  private Call call;

  /**
   * Read from the sender thread by sendFrame and sendPause, so frames stop being pushed once this
   * is null.
   */
  private Sink.Video sink;

  private OrientationEventListener orientationEventListener;

  private Handler uiHandler;  // ui-looper handler
  private String who;

  /**
   * True between onStart and onStop; doStart, sendFrame and sendPause each require it.
   */
  private boolean isStarted;
  /**
   * True while a camera is open and previewing; set by doStart and cleared by doStop or a failed
   * start or resume.
   */
  private boolean isCapturing;
  private boolean isPaused;
  /**
   * Tracks the SurfaceTexture; doStart needs it because the preview is attached to
   * getSurfaceTexture().
   */
  private boolean isSurfaceAvailable;

  /**
   * Non-null only while capturing; doStop clears it before the camera is released.
   */
  private Camera camera;

  /**
   * Created anew on each onStart and set to null in onStop, which turns onPreviewFrame, pause,
   * resume and restarts into no-ops.
   */
  private @Nullable SenderHandler senderHandler;  // worker-looper handler

  /**
   * Camera size in sensor orientation, passed unchanged to the sink with every frame.
   */
  private Camera.Size previewSizeRaw;
  /**
   * Preview size as shown on screen, with width and height swapped when needed; it drives
   * updateScaling and onMeasure, and null means no preview.
   */
  private Point previewSize;

  private ScaleType scaleType = ScaleType.FIT;
  private final Matrix matrix = new Matrix();

  private final RectF src = new RectF();
  private final RectF dst = new RectF();
  private final @NonNull OnScreenDebug debug = new OnScreenDebug();

  private final @NonNull ViewUtils.Dimension measureDim = new ViewUtils.Dimension();

  /**
   * Computed in doStart and passed to the sink with every pushed frame.
   */
  private int internalCorrection;

  private @Nullable OnCameraCallback cameraCallback;

  // endregion FIELDS

  // region CONSTRUCTORS

  public VideoProducerCameraView(Context context) {
    super(context);
    init();
  }

  public VideoProducerCameraView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public VideoProducerCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  // endregion CONSTRUCTORS

  // region CREATE

  private void init() {
    // The layout editor has no camera, handler or sensors, so setup is skipped there.
    if(!isInEditMode()) {
      uiHandler = new Handler();
      who = ViewUtils.whoami(this);
      debug.init(this);

      setSurfaceTextureListener(this);

      // Enabled at the end of doStart and disabled in doStop, so it only reacts while capturing.
      orientationEventListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {

        private final Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        private int previousRotation = display.getRotation();

        public void onOrientationChanged(int orientation) {
          if(orientation != ORIENTATION_UNKNOWN) {
            final int rotation = display.getRotation();
            // Display rotations run from 0 to 3, so a difference of exactly 2 is a half turn: 1 to
            // 3 gives 2 and restarts, while 3 to 0 gives 3 and does not.
            if(Math.abs(previousRotation - rotation) == 2) {
              // only restart if the orientation is inverted (0->180 or 90->270)
              VideoProducerCameraView.this.restartOnlyIfAlreadyStarted();
            }
            previousRotation = rotation;
          }
        }

      };
    }
  }

  // endregion CREATE

  // region LIFECYCLE

  @Override // VideoProducer
  public void onBind(@NonNull Call call, @NonNull Sink.Video sink) {
    log.d("onBind()");

    this.call = call;
    this.sink = sink;
    // From here on the parameter setters below write into the call's parameters object.
    parameters = call.parameters();
    debug.bind(call);
  }

  @Override // VideoProducer
  public void onStart() {
    log.d("onStart()");

    isStarted = true;

    debug.start();

    // Each start gets a fresh thread; the TEARDOWN message sent from onStop quits it.
    final HandlerThread thread = new HandlerThread("SenderHandlerThread");
    thread.start();
    senderHandler = new SenderHandler(this, thread);

    // Set before START so the still-frame interval in sendPause matches the current framerate.
    senderHandler.updateTimeout(parameters);
    // If the surface is not ready yet, doStart returns early; onSurfaceTextureAvailable sends
    // START again later.
    senderHandler.sendEmptyMessage(SenderHandler.START);
  }

  @Override // VideoProducer
  public boolean isStarted() {
    return isStarted;
  }

  @Override // VideoProducer
  public void onStop() {
    log.d("onStop()");

    isStarted = false;
    isPaused = false;
    debug.stop();
    if(senderHandler != null) {
      // STOP and TEARDOWN are queued in order on the same looper, so the camera is released before
      // TEARDOWN clears pending messages and quits the thread.
      senderHandler.sendEmptyMessage(SenderHandler.STOP);
      senderHandler.sendEmptyMessage(SenderHandler.TEARDOWN);
      senderHandler = null;
    }
  }

  @Override // VideoProducer
  public void onUnbind() {
    log.d("onUnbind()");

    // A fresh object so that setters called after unbinding no longer write into the old call's
    // parameters.
    parameters = new Call.Parameters();
    debug.unbind();
    call = null;
    sink = null;
    // May be called off the UI thread, so the layout request is posted; with no call bound,
    // onMeasure falls back to the plain specs.
    postRequestLayout();
  }

  // endregion LIFECYCLE

  // region VIDEO VIEW

  public ScaleType getScaleType() { return scaleType; }

  @UiThread
  public void setScaleType(@NonNull ScaleType type) {
    if(log.d) log.d("setScaleType(%s)", type);

    scaleType = type;
    updateScaling();
  }

  public void setDebugEnabled(boolean enabled) {
    if(log.d) log.d("setDebugEnabled(%b) %s", enabled, who);
    debug.enable(enabled);
  }

  public boolean isDebugEnabled() {
    return debug.isEnabled();
  }

  @AnyThread
  private void postRequestLayout() {
    post(new Runnable(){

      @Override
      public void run() {
        requestLayout();
      }

    });
  }

  public void setOnCameraCallback(OnCameraCallback l) {
    cameraCallback = l;
  }

  // endregion VIDEO VIEW

  // region SURFACE

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    debug.updateScreenSize(w, h);
    updateScaling();
  }

  @UiThread
  private void updateScaling() {
    // previewSize is written from the sender thread, so one read is taken and used throughout.
    final Point localPreviewSize = previewSize;
    if(localPreviewSize == null) {
      // A zero scale collapses the texture so nothing is drawn until a preview size is known.
      matrix.setScale(0, 0);
      setTransform(matrix);
    } else {
      // src keeps left and top at 0 and spans the view; applyScalingTo fills dst from the preview
      // size and scaleType, and FILL maps one onto the other exactly.
      src.right = getWidth();
      src.bottom = getHeight();

      final float fw = (float) localPreviewSize.x;
      final float fh = (float) localPreviewSize.y;

      ViewUtils.applyScalingTo(scaleType, dst, fw, fh, src.right, src.bottom);

      matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
      setTransform(matrix);
    }
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    if(log.d) log.d("onSurfaceTextureAvailable(%d, %d)", width, height);

    isSurfaceAvailable = true;
    // The handler exists only between onStart and onStop; if it is null, the later onStart sends
    // its own START.
    if(senderHandler != null) senderHandler.sendEmptyMessage(SenderHandler.START);
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    if(log.d) log.d("onSurfaceTextureSizeChanged(%d, %d)", width, height);
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    log.d("onSurfaceTextureDestroyed() isStarted:" + isStarted + " isCapturing:" + isCapturing);
    isSurfaceAvailable = false;
    // Stops and releases the camera while the texture still exists.
    if(senderHandler != null) senderHandler.sendEmptyMessage(SenderHandler.STOP);
    // Returning true lets the TextureView release the SurfaceTexture itself.
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) { }

  // endregion SURFACE

  // region CAMERA

  @Override
  @WorkerThread
  public void onPreviewFrame(byte[] data, Camera camera) {
    final SenderHandler localSenderHandler = senderHandler;
    // The handler is read once because onStop may null the field concurrently; the frame is pushed
    // directly on this callback's thread.
    if(localSenderHandler != null && data != null) localSenderHandler.sendFrame(data);
  }

  @WorkerThread
  @SuppressLint("WrongThread")
  private synchronized void doStart() {
    log.d("doStart()");
    // All three are needed: START arrives from both onStart and onSurfaceTextureAvailable, and
    // only the call that finds both ready opens the camera, while isCapturing turns away a
    // duplicate.
    if(!isStarted || !isSurfaceAvailable || isCapturing) return;

    Preconditions.enforcePermissions(log, getContext(), getClass().getSimpleName(), PERMISSIONS);

    // Set before the camera is opened; every failure path below resets it to false.
    isCapturing = true;
    isPaused = false;

    final Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    // init and config
    Camera camera = null;
    Camera.Size previewSize = null;

    try {
      camera = CameraUtils.initCamera(parameters, display);
    } catch (RuntimeException e) {
      log.e("Unable to init Camera", e);
    }

    if(camera == null) {
      isCapturing = false;
      log.e("Invalid Camera");
      return;
    }

    // buffer management
    try {
      previewSize = camera.getParameters().getPreviewSize();
      camera.setPreviewTexture(getSurfaceTexture());

      // Buffers made for a call are reused across restarts of that call, and are recreated when a
      // restart picks a preview size too large for them.
      final int bufferSize = previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(camera.getParameters().getPreviewFormat()) / 8;
      Pair<ByteBuffer, ByteBuffer> pair = buffers.get(call);
      // Larger buffers from an earlier start are kept; a new pair replaces the old one only if
      // either buffer is too small.
      if(pair == null || pair.first.array().length < bufferSize || pair.second.array().length < bufferSize) {
        pair = Pair.create(
            CameraUtils.createYuvByteBuffer(previewSize.width, previewSize.height),
            CameraUtils.createYuvByteBuffer(previewSize.width, previewSize.height)
        );
        buffers.put(call, pair);
      }

      // Two buffers let the camera fill one while the other is being pushed; sendFrame hands each
      // back after use.
      camera.addCallbackBuffer(pair.first.array());
      camera.addCallbackBuffer(pair.second.array());
      camera.setPreviewCallbackWithBuffer(this);
      camera.startPreview();
    } catch (Exception e) {
      log.e("Error while starting the preview", e);
      isCapturing = false;
      // The camera opened above is released here because it was never stored in the field.
      camera.release();
      return;
    }

    this.camera = camera;
    this.previewSizeRaw = previewSize;

    internalCorrection = CameraUtils.getInternalPreviewCorrection(parameters.cameraSource(), display);

    final int rotation = display.getRotation();
    // The sensor's orientation is compared with the display rotation to decide whether to swap:
    // with orientation 90 and rotation 0, the first test fails and the second needs an odd
    // rotation, so a 1280x720 preview becomes 720x1280.
    if((parameters.cameraSource().orientation % 180 == 0 && (rotation % 2 == 0)) || (parameters.cameraSource().orientation % 180 == 90 && (rotation % 2 == 1))) {
      this.previewSize = new Point(previewSize.width, previewSize.height);
    } else {
      this.previewSize = new Point(previewSize.height, previewSize.width);
    }

    debug.updateSharedSize(this.previewSize.x, this.previewSize.y, true);
    // Scaling and layout must run on the UI thread, so they are posted there together with the
    // start callback.
    uiHandler.post(new Runnable() {

      @Override
      public void run() {
        updateScaling();
        requestLayout();
        if(cameraCallback != null) cameraCallback.onCameraStart();
      }

    });

    orientationEventListener.enable();
  }

  @WorkerThread
  private synchronized void doStop() {
    log.d("doStop()");
    // Makes repeated STOP messages harmless, such as one sent after onSurfaceTextureDestroyed and
    // another sent from onStop.
    if(!isCapturing) return;
    orientationEventListener.disable();
    isCapturing = false;
    isCapturing = false;
    isPaused = false;
    // Clearing both sizes makes sendFrame and sendPause skip pushing, and on the UI side
    // updateScaling hides the texture while onMeasure falls back.
    previewSize = null;
    previewSizeRaw = null;
    if(camera != null) {
      // The field is cleared before the camera is stopped so that sendFrame, reading view.camera,
      // stops re-queuing buffers into a released camera.
      Camera localCamera = camera;
      camera = null;
      localCamera.setPreviewCallbackWithBuffer(null);
      localCamera.stopPreview();
      localCamera.release();
    }
    uiHandler.post(new Runnable() {

      @Override
      public void run() {
        requestLayout();
        if(cameraCallback != null) cameraCallback.onCameraStop();
      }

    });
  }

  private void restartOnlyIfAlreadyStarted() {
    // RESTART runs doStop and then doStart on the sender thread, reopening the camera with the
    // current parameters.
    if(isStarted && isCapturing && senderHandler != null) senderHandler.sendEmptyMessage(SenderHandler.RESTART);
  }

  // endregion CAMERA

  // region PAUSE

  public boolean isPaused() { return isPaused; }

  @UiThread
  public void pause() {
    log.d("pause()");
    // Posted to the sender thread; it does nothing when the view is not started.
    if(senderHandler != null) senderHandler.sendEmptyMessage(SenderHandler.PAUSE);
  }

  @WorkerThread
  private synchronized void doPause() {
    log.d("doPause()");
    final SenderHandler senderHandler = this.senderHandler;
    //noinspection SimplifyBooleanExpressions
    if(!isCapturing || senderHandler == null || camera == null) return;
    isPaused = true;
    // Stopping the preview ends new frames; sendPause then starts the STILL loop that re-pushes
    // lastFrame.
    camera.stopPreview();
    senderHandler.sendPause();
    // Flash is switched off while paused; doResume turns it back on only if
    // parameters.cameraFlash() is set.
    CameraUtils.setFlashEnabled(camera, false);
    uiHandler.post(new Runnable() {

      @Override
      public void run() {
        if(cameraCallback != null) cameraCallback.onCameraPause();
      }

    });
  }

  @UiThread
  public void resume() {
    log.d("resume()");
    if(senderHandler != null) senderHandler.sendEmptyMessage(SenderHandler.RESUME);
  }

  @WorkerThread
  private synchronized void doResume() {
    log.d("doResume()");
    final Camera localCamera = camera;
    final SenderHandler localSenderHandler = senderHandler;
    //noinspection SimplifyBooleanExpressions
    if(!isCapturing || localSenderHandler == null || localCamera == null) return;
    isPaused = false;
    // Ends the STILL loop so the repeated frame stops before live frames resume.
    localSenderHandler.removeMessages(SenderHandler.STILL);

    try {
      // Hands the last frame's array back to the camera as a callback buffer before the preview
      // restarts.
      localCamera.addCallbackBuffer(localSenderHandler.lastFrame);
      localCamera.setPreviewCallbackWithBuffer(this);
      localCamera.startPreview();
      if(parameters.cameraFlash()) CameraUtils.setFlashEnabled(camera, true);
      uiHandler.post(new Runnable() {

        @Override
        public void run() {
          if(cameraCallback != null) cameraCallback.onCameraResume();
        }

      });
    } catch (Exception e) {
      log.e("Error while resuming the preview", e);
      // On failure the capture state is reset and the camera released, as in doStop, but without
      // posting onCameraStop.
      isCapturing = false;
      camera = null;
      previewSize = null;
      previewSizeRaw = null;
      localCamera.release();
    }
  }

  // endregion PAUSE

  // region PARAMETERS

  public void setSource(@NonNull VideoModule.CameraSource source) {
    log.d("setSource(%s)", source);
    parameters.cameraSource(source);
    // Zoom is reset for the new source, and a running capture is restarted so the camera is
    // reopened with it.
    resetZoom();
    restartOnlyIfAlreadyStarted();
  }

  public VideoModule.CameraSource getSource() {
    return parameters.cameraSource();
  }

  public void setProfile(VideoModule.Profile profile) {
    if(log.d) log.d("setProfile(%s)", profile);
    parameters.videoProfile(profile);
    restartOnlyIfAlreadyStarted();
  }

  public VideoModule.Profile getProfile() {
    return parameters.videoProfile();
  }

  public void setFramerate(int framerate) {
    if(log.d) log.d("setFramerate(%d)", framerate);
    parameters.videoFramerate(framerate);
    // Applied live to the open camera, and also stored in parameters for the next start.
    CameraUtils.setPreviewFps(camera, framerate);
    // Keeps the still-frame interval in step with the new framerate.
    if(senderHandler != null) senderHandler.updateTimeout(parameters);
  }

  public int getFramerate() {
    return parameters.videoFramerate();
  }

  public void setFlashEnabled(boolean enabled) {
    if(log.d) log.d("setFlashEnabled(%b)", enabled);
    parameters.cameraFlash(enabled);
    CameraUtils.setFlashEnabled(camera, enabled);
  }

  public boolean isFlashEnabled() {
    return CameraUtils.isFlashEnabled(camera);
  }

  public boolean isFlashAvailable() {
    return CameraUtils.isFlashAvailable(camera);
  }

  public void setAutoFocusEnabled(boolean enabled) {
    if(log.d) log.d("setAutoFocusEnabled(%b)", enabled);
    parameters.cameraAutofocus(enabled);
    CameraUtils.setAutoFocusEnabled(camera, enabled);
  }

  public boolean isAutofocusEnabled() {
    return CameraUtils.isAutoFocusEnabled(camera);
  }

  public boolean isAutofocusAvailable() {
    return CameraUtils.isAutofocusAvailable(camera);
  }

  public void setStabilizationEnabled(boolean enabled) {
    if(log.d) log.d("setStabilizationEnabled(%b)", enabled);
    parameters.cameraStabilization(enabled);
    CameraUtils.setStabilizationEnabled(camera, enabled);
  }

  public boolean isStabilizationEnabled() {
    return CameraUtils.isStabilizationEnabled(camera);
  }

  public boolean isStabilizationAvailable() {
    return CameraUtils.isStabilizationAvailable(camera);
  }

  public void setColorEffect(String colorEffect) {
    if (log.d) log.d("setEffect(%s)", colorEffect);
    parameters.cameraEffect(colorEffect);
    CameraUtils.setEffect(camera, colorEffect);
  }

  public String getColorEffect() {
    return CameraUtils.getEffect(camera);
  }

  public boolean isColorEffectAvailable(String effect) {
    return CameraUtils.isEffectAvailable(camera, effect);
  }

  public void setZoom(float zoom) {
    if(log.d) log.d("setZoom(%f)", zoom);
    parameters.cameraZoom(zoom);
    // Applied only while capturing; otherwise the value stays in parameters.
    if(isCapturing) {
      CameraUtils.setZoom(camera, zoom);
      getZoom();  // result unused; only reads the zoom back from the camera
    }
  }

  public void resetZoom() {
    log.d("resetZoom()");
    setZoom(0.0f);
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

  public Point getPreviewSize() { return previewSize; }

  public OnScreenDebug onScreenDebug() { return debug; }

  // endregion PARAMETERS

  // region MEASURE

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Size source in order of priority: the live preview size, then the bound call's video
    // profile, then the raw measure specs.
    final Point localPreviewSize = previewSize;
    final Call localCall = call;

    if(localPreviewSize != null) {
      ViewUtils.measureWithPreviewSize(measureDim, localPreviewSize, widthMeasureSpec, heightMeasureSpec);
    } else {
      if(localCall != null) {
        ViewUtils.measureWithVideoProfile(measureDim, localCall.parameters().videoProfile(), widthMeasureSpec, heightMeasureSpec);
      } else {
        ViewUtils.measureWithSpecs(measureDim, widthMeasureSpec, heightMeasureSpec);
      }
    }

    setMeasuredDimension(measureDim.width, measureDim.height);
  }

  // endregion MEASURE

  // region FOCUS

  public void onRequestFocus() {
    log.d("onRequestFocus()");
    final Camera localCamera = camera;
    if(localCamera == null) return;
    // This local Camera.Parameters shadows the field of the same name.
    Camera.Parameters parameters = localCamera.getParameters();
    if(CameraUtils.isFocusModeAvailable(localCamera, Camera.Parameters.FOCUS_MODE_AUTO)) {
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
      localCamera.setParameters(parameters);
      // The focus result is ignored; the callback only has to exist for autoFocus.
      localCamera.autoFocus(new Camera.AutoFocusCallback() {

        public void onAutoFocus(boolean success, Camera camera) { }

      });
    }
  }

  // endregion FOCUS

  // region SENDER HANDLER

  private static class SenderHandler extends Handler {

    // region CONSTANTS

    private static final int START = 1;
    /**
     * START to STOP need the view and are dropped if it has been collected; TEARDOWN and STILL are
     * handled without it.
     */
    private static final int RESUME = 2;
    private static final int RESTART = 3;
    private static final int PAUSE = 4;
    private static final int STOP = 5;
    private static final int TEARDOWN = 6;
    private static final int STILL = 7;
    private static final int SNAPSHOT = 8;
    private static final int OCR = 9;

    // endregion CONSTANTS

    // region FIELDS

    private long timeout = 1000;

    /**
     * Refers to one of the camera's callback buffers, not a copy, and is set to null on TEARDOWN.
     */
    private byte[] lastFrame;

    /**
     * A weak reference so the sender thread's looper does not keep the view alive.
     */
    private final WeakReference<VideoProducerCameraView> ref;
    private final HandlerThread ht;

    // endregion FIELDS

    // region CONSTRUCTORS

    public SenderHandler(VideoProducerCameraView view, HandlerThread ht) {
      super(ht.getLooper());
      ref = new WeakReference<>(view);
      this.ht = ht;
    }

    // endregion CONSTRUCTORS

    // region HANDLE

    @Override
    public synchronized void handleMessage(Message msg) {
      final VideoProducerCameraView view = ref.get();
      if(view != null) {
        switch (msg.what) {
          case START: view.doStart(); return;
          case RESUME: view.doResume(); return;
          // A restart is a full stop followed by a fresh start in one message, so no other message
          // can run in between.
          case RESTART: view.doStop(); view.doStart(); return;
          case PAUSE: view.doPause(); return;
          case STOP: view.doStop(); return;
        }
      }

      // Reached for messages the view did not consume, including every message once the view is
      // gone.
      switch(msg.what) {
        case TEARDOWN:
          // Drops pending STILL and any other queued messages before the looper quits.
          removeCallbacksAndMessages(null);
          lastFrame = null;
          ht.quit();
          break;
        case STILL: sendPause(); break;
        default: super.handleMessage(msg); break;
      }
    }

    // endregion HANDLE

    // region PRODUCE

    public void updateTimeout(Call.Parameters parameters) {
      // For example, 30 fps gives 1000 / 30 = 33.33, truncated to 33 ms; a framerate of 0 makes
      // the float division infinite, which the cast turns into Long.MAX_VALUE.
      timeout = (long) (1000f / (float) parameters.videoFramerate());
    }

    private void sendPause() {
      final VideoProducerCameraView view = ref.get();
      if(view != null) {
        final Sink.Video sink = view.sink;
        final Camera.Size previewSize = view.previewSizeRaw;
        // Re-pushes only while started and paused, with a frame, a sink and a raw preview size all
        // present; otherwise the STILL loop ends.
        if(view.isStarted && view.isPaused && lastFrame != null && sink != null && previewSize != null) {
          final long now = System.currentTimeMillis();
          boolean sent = sink.push(lastFrame, previewSize.width, previewSize.height, Sink.STRIDE_UNKNOWN, view.internalCorrection, Sink.FORMAT_YUV);
          if(view.debug.isEnabled()) {
            view.debug.hit(sent);
            ((ViewGroup) view.getParent()).postInvalidate();
          }
          // A sent frame waits only the rest of the interval: a timeout of 33 with a 5 ms push
          // gives 28 ms, and max keeps it at 0 or more. An unsent frame waits the full timeout.
          sendEmptyMessageDelayed(STILL, sent? Math.max(0, timeout - (System.currentTimeMillis() - now)) : timeout);
        }
      }
    }

    private void sendFrame(@NonNull byte [] buffer) {
      final VideoProducerCameraView view = ref.get();
      if(view != null) {
        final Sink.Video sink = view.sink;
        final Camera.Size previewSize = view.previewSizeRaw;
        if(view.isStarted && !view.isPaused && sink != null && previewSize != null) {
          // Remembered before pushing so a later pause can repeat this exact frame.
          this.lastFrame = buffer;
          sink.push(buffer, previewSize.width, previewSize.height, Sink.STRIDE_UNKNOWN, view.internalCorrection, Sink.FORMAT_YUV);
          if(view.debug.isEnabled()) {
            view.debug.hit(true);
            ((ViewGroup) view.getParent()).postInvalidate();
          }
          final Camera localCamera = view.camera;
          // The buffer goes back to the camera only after the push; when the conditions above fail
          // it is not handed back.
          if(localCamera != null) localCamera.addCallbackBuffer(buffer);
        }
      }
    }

    // endregion PRODUCE

  }

  // endregion SENDER HANDLER

  // region INNER TYPES

  public interface OnCameraCallback {

    /** Whenever the camera start working with last config (called in UI thread) */
    void onCameraStart();
    
    /** Whenever the camera stop working for any reason (called in UI thread) */
    void onCameraStop();

    /** Whenever the camera pause capturing (not working) but keep config cached (called in UI thread) */
    void onCameraPause();

    /** Whenever the camera resume to work using the cached config (called in UI thread) */
    void onCameraResume();

  }

  // endregion INNER TYPES

}
