/*
 * Implements the call's screenshare producer by mirroring the device screen into an ImageReader
 * through a MediaProjection virtual display and pushing each captured frame to the bound sink,
 * while a transparent, non-touchable full-screen overlay draws remote pointer, draw, drop and
 * erase events on top. load stores the projection grant and registers the instance as producer;
 * onBind hands over the sink, pointer routing and profile; onStart begins recording and adds the
 * overlay; onStop reverses that; onUnbind drops the sink. The overlay is added only if the
 * recorder actually began, and removed only if it was recording. A resize of the overlay between
 * two non-zero sizes restarts the recording at the new size.
 */
package com.lanmezo.universal.internal.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.util.CallParameters;
import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.internal.view.Drawing;
import com.lanmezo.universal.internal.view.Flags;
import com.lanmezo.universal.internal.view.OnScreenDebug;
import com.lanmezo.universal.internal.view.Size;
import com.lanmezo.universal.internal.view.ViewUtils;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Trace;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.Sink;

/**
 * Builds an overlay with a canvas to display remote Pointer and Draw events.
 * It also records the screen and pushes the captured frames to the screenshare sink.
 */
@TargetApi(21)
public class ScreenCastOverlay implements ScreenshareProducer {

    /**
     * Set in onBind and cleared in onUnbind; used there to release the pointer receiver only when
     * a call is bound.
     */
    @Nullable
    private Call call;

    private final WindowManager windowManager;

    private final DrawingView drawingView;
    private final Handler uiHandler;
    private final Recorder recorder;

    /**
     * Follows the onStart and onStop calls, not whether recording really began; forceFocus only
     * re-adds the overlay while it is true.
     */
    private boolean isStarted;

    /** Removes and re-adds the overlay so that it is put back on top. */
    static void forceFocus() {
        // Nothing to bring forward before an instance has been built.
        if (singleton == null)
            return;
        if (singleton.isStarted) {
            singleton.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams currentParams = singleton.drawingView.getLayoutParams();
                    // Reuses the window parameters the view was last added with; if it carries
                    // none of that type, fresh full-screen parameters are built.
                    WindowManager.LayoutParams windowManagerLayoutParams = (currentParams instanceof WindowManager.LayoutParams) ? (WindowManager.LayoutParams) currentParams : singleton.layoutParams();
                    ViewUtils.removeViewSilently(singleton.windowManager, singleton.drawingView, true);
                    ViewUtils.addViewSilently(singleton.windowManager, singleton.drawingView, windowManagerLayoutParams);
                }
            });
        }
    }

    //  --------------------------------------------------------------------------------
    //  Singletons
    //  --------------------------------------------------------------------------------


    private static volatile ScreenCastOverlay singleton;

    @NonNull
    public static ScreenCastOverlay instance(@NonNull Context context) {
        // Double-checked locking: the volatile field lets the unlocked first read see a fully
        // built instance, and the second check inside the lock stops two threads from each
        // building one. Only the first caller's context is ever used.
        if (singleton == null) {
            synchronized (ScreenCastOverlay.class) {
                if (singleton == null) {
                    singleton = new ScreenCastOverlay(context);
                }
            }
        }
        return singleton;
    }

    private ScreenCastOverlay(@NonNull Context context) {
        // Only the application context is kept, so the process-wide instance does not hold the
        // caller's activity alive.
        Context appContext = context.getApplicationContext();
        windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        uiHandler = Universal.uiHandler();
        drawingView = new DrawingView(appContext);
        recorder = new Recorder(appContext);
    }

    //  --------------------------------------------------------------------------------
    //  ScreenshareProducer
    //  --------------------------------------------------------------------------------

    @Override
    public void onBind(@NonNull Call call, @NonNull Sink.Screenshare sink) {
        this.call = call;
        // Routes the call's remote pointer events into DrawingView.onPointer.
        this.call.screenshare().pointerReceiver(drawingView);
        drawingView.debug.bind(call);
        recorder.onBind(sink, drawingView);
        // The profile caps the recording resolution in getRecordingSize, so it must be set before
        // the next start to take effect.
        recorder.setProfile(CallParameters.getScreencastProfile(call));
    }

    @Override
    public void onStart() {
        // Set before doStart, so isStarted reads true even when the recorder refuses to start
        // because no grant is loaded or it is already recording.
        isStarted = true;
        drawingView.debug.start();
        doStart();
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onStop() {
        // doStop does nothing when no recording is running, in which case no stop event is sent
        // and the view is not removed.
        doStop();
        isStarted = false;
        drawingView.debug.stop();
    }

    @Override
    public void onUnbind() {
        drawingView.debug.unbind();
        if (call != null) {
            call.screenshare().releasePointerReceiver();
            call  = null;
        }
        // Clearing the sink means frames captured afterwards are read but no longer pushed.
        recorder.onUnbind();
    }

    public static void load(Context context, int resultCode, Intent data, ScreenshareModule screenshare, Configuration configuration) {
        ScreenCastOverlay screenCastOverlay = ScreenCastOverlay.instance(context);
        // Without overlay permission nothing is registered: a notification asks for the permission
        // and the projection grant is not stored.
        if (!Util.canDrawOverlays(context)) {
            UniversalNotification.OVERLAY_PERMISSION_REQUIRED.show(context);
        } else {
            // Removes any permission notification left from an earlier attempt.
            UniversalNotification.OVERLAY_PERMISSION_REQUIRED.cancel(context);
            screenCastOverlay.drawingView.configure(configuration);
            // Once this Intent is stored the recorder counts as ready.
            screenCastOverlay.recorder.load(resultCode, data);
            screenshare.producer(screenCastOverlay);
        }
    }

    public static void unload(Context context) {
        // Dropping the grant makes later start and restart calls return false; a recording already
        // running is not stopped here.
        instance(context).recorder.unload();
    }
    
    private void doStart() {
        // start returns false with no grant or while recording, and then no started event is sent
        // and the overlay is not added.
        if (recorder.start()) {
            DataChannelAction.STARTED_SCREENCAST.send();
            // The window change is posted to the UI handler, so the overlay appears some time
            // after this method returns.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.addViewSilently(windowManager, drawingView, layoutParams());
                }
            });
        }
    }

    private WindowManager.LayoutParams layoutParams() {
        // Full-screen size; not focusable and not touchable so input reaches the apps underneath,
        // laid out over the whole screen without limits, with a transparent format so only drawn
        // strokes show.
        Size size = Util.getScreenSize(windowManager);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(size.width, size.height, getRootType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSPARENT);
        // Anchors the window at the top-start corner so view coordinates line up with screen
        // coordinates.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        return layoutParams;
    }

    @SuppressLint("InlinedApi")
    private static int getRootType() {
        // From Android O, TYPE_APPLICATION_OVERLAY is the window type for apps drawing over other
        // apps; earlier releases use TYPE_SYSTEM_OVERLAY.
        return com.lanmezo.universal.util.Util.hasO() ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
    }
    
    private void doStop() {
        if (recorder.stop()) {
            DataChannelAction.STOPPED_SCREENCAST.send();
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.removeViewSilently(windowManager, drawingView, false);
                }
            });
        }
    }

    //  --------------------------------------------------------------------------------
    //  Drawing View
    //  --------------------------------------------------------------------------------
    
    public void erase() {
        // Clears the strokes; DrawingView.erase calls invalidate, so this is meant for the main
        // thread.
        if (drawingView != null) {
            drawingView.erase();
        }
    }
    
    /**
     * Full-screen overlay view that renders remote strokes through Drawing plus an optional debug
     * layer; as an inner class it reads the outer windowManager and forwards size changes to the
     * outer onSizeChanged.
     */
    private class DrawingView extends View implements ScreenshareModule.PointerReceiver {

        @NonNull
        final OnScreenDebug debug = new OnScreenDebug();

        @NonNull
        final Drawing drawing;

        public DrawingView(Context context) {
            super(context);
            debug.init(this);
            // The debug layer follows the on-screen-display setting as read when the view is
            // built; with a single instance that read happens once.
            debug.enable(Universal.settings().onScreenDisplay().get());
            drawing = new Drawing(getContext());
        }

        public void configure(@NonNull Configuration configuration) {
            drawing.configure(configuration.role());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the measure specs and reports the full screen size, so the view matches the
            // window it is added in.
            Size screenSize = Util.getScreenSize(windowManager);
            setMeasuredDimension(screenSize.width, screenSize.height);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Each attach starts from a blank canvas, so strokes from an earlier session, or from
            // before a forceFocus re-add, are dropped.
            erase();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            drawing.onSizeChanged(w, h);
            debug.updateScreenSize(w, h);
            // The outer method restarts the recording only when both old and new sizes are
            // non-zero, so the first layout, which comes from 0x0, does not restart it.
            ScreenCastOverlay.this.onSizeChanged(w, h, oldw, oldh);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawing.draw(canvas);
            debug.draw(canvas);
        }
        
        @Override
        public void onPointer(float x, float y, int kind) {
            // x and y arrive as fractions of the view size and are scaled here; for example x =
            // 0.5 on a 1080-pixel-wide view becomes 540.
            int width = getWidth();
            int height = getHeight();
            switch (kind) {
                case Flags.FLAG_POINTER: // pointer
                    drawing.performRemotePointer(x * width, y * height);
                    // postInvalidate rather than invalidate, since this callback can be delivered
                    // off the main thread.
                    postInvalidate();
                    break;
                case Flags.FLAG_DRAW: // draw
                    drawing.performRemoteDraw(x * width, y * height);
                    postInvalidate();
                    break;
                case Flags.FLAG_DROP: // drop
                    drawing.performRemoteDrop(x * width, y * height);
                    postInvalidate();
                    break;
                case Flags.FLAG_ERASE: // erase
                    drawing.erase();
                    postInvalidate();
                    break;
                case 14: // location
                    // Location events are not drawn; they are reposted on the SDK bus with the
                    // raw, unscaled x and y.
                    Rtcc.instance().bus().post(new CallOverlay.LocationEvent(x, y));
                    break;
            }
        }

        @MainThread
        public void erase() {
            drawing.erase();
            invalidate();
        }

        @WorkerThread
        public void onBind(Call call) {
            debug.bind(call);
        }
    }

    /**
     * Owns the capture lifetime: a grant (resultCode, data) from load, sink and profile from
     * onBind, and, while recording, a handler thread, projection, image reader and virtual display
     * that start creates and stop releases together.
     */
    private static class Recorder {

        /** Upper bound of recorded pixels (1920 x 1080). */
        private static final int MAX_PIXELS = 2073600;

        /**
         * Shared by the frame callback and stop, so stop cannot release the display or reader
         * while a frame is being read and pushed.
         */
        private final Object lock = new Object();
        private final Context context;

        private OnScreenDebug debug;
        private int resultCode;
        @Nullable
        private Intent data;
        @Nullable
        private ScreenshareModule.Profile profile;
        @Nullable
        private Sink.Screenshare sink;

        /**
         * Guards start and stop against double calls and is checked by the frame callback, so
         * frames arriving after stop has begun are not pushed.
         */
        private boolean isRecording;

        private HandlerThread handlerThread;
        private Handler handler;
        private MediaProjection projection;
        private ImageReader imageReader;
        private VirtualDisplay virtualDisplay;

        /**
         * Used only to request a redraw of the debug layer after a pushed frame; a cleared
         * reference just skips the redraw.
         */
        private WeakReference<DrawingView> drawing;

        public Recorder(Context context) {
            this.context = context;
        }

        public void onBind(Sink.Screenshare sink, DrawingView view) {
            this.sink = sink;
            this.drawing = new WeakReference<>(view);
            this.debug = view.debug;
        }

        public void onUnbind() {
            sink = null;
            debug = null;
        }

        public boolean restart() {
            // The result of start is not checked; restart returns true whenever a grant is loaded.
            if (!isReady())
                return false;
            if (isRecording) {
                stop();
            }
            start();
            return true;
        }

        public boolean start() {
            if (!isReady() || isRecording) return false;
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // Real metrics include system-bar areas, so the capture covers the whole physical
            // display.
            wm.getDefaultDisplay().getRealMetrics(metrics);
            Size size = getRecordingSize(metrics, profile);
            final int width = size.width;
            final int height = size.height;

            if (debug != null) {
                debug.updateScreenSize(metrics.widthPixels, metrics.heightPixels);
                debug.updateSharedSize(width, height, true);
            }

            // A dedicated thread receives the projection stop and image callbacks, keeping frame
            // copying off the UI thread.
            handlerThread = new HandlerThread("ScreencastHandlerThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());

            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // The same grant from load is reused for every start and restart.
            projection = mediaProjectionManager.getMediaProjection(resultCode, data);
            // Android 14 on asks for a callback before capturing: when the user or the system ends
            // the projection, the screencast ends with it.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    // When the projection ends, the current call's screenshare is stopped; with no
                    // current call there is nothing to stop.
                    final Call call = Rtcc.instance().call().get();
                    if (call != null) {
                        call.screenshare().stop();
                    }
                }
            }, handler);

            // Two buffers let one image be read while the display fills the next;
            // acquireLatestImage below skips any older frame.
            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);

            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {

                // tryAcquire drops a frame instead of waiting when a push is still under way.
                private final Semaphore semaphore = new Semaphore(1);

                @Override
                public void onImageAvailable(ImageReader reader) {
                    synchronized (lock) {
                        boolean acquired = false;
                        // try-with-resources closes each image and hands its buffer back to the
                        // reader; an unclosed image would use up the two buffers.
                        try (Image image = reader.acquireLatestImage()) {
                            if (image != null && isRecording) {
                                if (!this.semaphore.tryAcquire()) {
                                    return;
                                }
                                acquired = true;
                                int x, y;

                                // Dimensions come from the reader, so they are the scaled
                                // recording size rather than the screen size.
                                y = reader.getHeight();
                                x = reader.getWidth();

                                Image.Plane[] planes = image.getPlanes();
                                Image.Plane plane = planes[0];

                                ByteBuffer bBuffer = plane.getBuffer();

                                // Rows can be padded beyond width times four bytes, so the stride
                                // is passed to the sink instead of assuming tightly packed rows.
                                int rowStride = plane.getRowStride();

                                if (sink != null && bBuffer != null) {
                                    boolean pushed = sink.push(bBuffer, x, y, rowStride, Sink.ORIENTATION_0, Sink.FORMAT_BGR);
                                    if (debug != null) {
                                        // Records whether the sink accepted the frame, then
                                        // redraws the debug layer to show the new count.
                                        debug.hit(pushed);
                                        DrawingView view = drawing.get();
                                        if (view != null) {
                                            view.postInvalidate();
                                        }
                                    }
                                }
                            }

                        } catch (Exception e) {
                            // A failure is logged and that frame dropped; finally still releases
                            // the semaphore if it was taken.
                            Trace.e(e);

                        } finally {
                            if (acquired) {
                                this.semaphore.release();
                            }
                        }
                    }
                }
            }, handler);

            // AUTO_MIRROR makes the virtual display mirror the default display into the reader's
            // surface at the recording size.
            virtualDisplay = projection.createVirtualDisplay("universal_screencast", width, height, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
            // Marked as recording only after every resource exists, since stop releases all of
            // them without null checks.
            isRecording = true;

            return true;
        }

        public boolean stop() {
            if (!isRecording) return false;
            // The flag is cleared and the listener detached before taking the lock, so no new
            // frame is pushed while stop waits for one in progress.
            isRecording = false;
            imageReader.setOnImageAvailableListener(null, null);
                synchronized (lock) {
                    // The display is released before the reader closes, so nothing is rendered
                    // into a closed surface.
                    virtualDisplay.release();
                    virtualDisplay = null;
                    projection.stop();
                    projection = null;
                    imageReader.close();
                    imageReader = null;
                    handlerThread.quit();
                    handlerThread = null;
                    handler = null;
                }
                return true;
        }

        private static Size getRecordingSize(DisplayMetrics metrics, @Nullable ScreenshareModule.Profile profile) {
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            int pixels = width * height;
            // With a profile of high 1280 and low 720, maxPixels is min(2073600, 921600) = 921600;
            // a 1440x2960 screen (4262400 pixels) exceeds it, so both sides are multiplied by
            // Sink.scalingFactor and truncated to int.
            int maxPixels = profile == null ? MAX_PIXELS : Math.min(MAX_PIXELS, profile.high * profile.low);

            if (pixels > maxPixels) {
                double ratio = Sink.scalingFactor(width, height, maxPixels);
                return new Size((int) (ratio * width), (int) (ratio * height));
            } else {
                // Screens within the cap are recorded at their native size.
                return new Size(width, height);
            }
        }

        public void load(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }

        public void unload() {
            this.resultCode = 0;
            this.data = null;
        }

        public boolean isReady() {
            // Readiness depends only on the grant Intent; resultCode is not checked.
            return data != null;
        }

        public void setProfile(@Nullable ScreenshareModule.Profile profile) {
            this.profile = profile;
        }
    }

    /** Restarts the recording when the screen size changes from one known size to another. */
    private void onSizeChanged(int w, int h, int oldw, int oldh) {
        // For example 1080x2340 to 2340x1080 restarts with a recording size recomputed for the new
        // orientation, while 0x0 to 1080x2340 does not.
        if (w != 0 && h != 0 && oldw != 0 && oldh != 0) {
            recorder.restart();
        }
    }
}
