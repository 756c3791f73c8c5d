/*
 * Shows a call participant's video as a View and turns local gestures into data-channel messages.
 * The SDK drives it through onBind, onStart, onFrame, onStop and onUnbind: each frame replaces the
 * held bitmap, and a size change recomputes the draw rectangle and requests a new layout. onDraw
 * paints the video, then the annotation layer, then the debug overlay. configure supplies the data
 * channel, configuration and remote state. Touch and hover handling reads those values to choose
 * between default handling, the local touch listener and pinch zoom, and the callbacks send
 * pointer, draw, drop and zoom actions over the channel.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.AnyThread;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.RemoteState;
import com.lanmezo.universal.internal.util.SystemUiHelper;
import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Input;

import net.midanex.sdk.Call;
import net.midanex.sdk.DataChannelModule;
import net.midanex.sdk.Frame;
import net.midanex.sdk.Participant;
import net.midanex.sdk.VideoConsumer;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ScaleType;

@Keep
public class MyVideoConsumerView extends View implements LocalTouchEventListener.OnLocalTouchEventCallback, MyScaleGestureDetector.OnScaleCallback,
        VideoConsumer {

    /**
     * Annotation layer drawn over the video. It is created in init, except in the layout editor,
     * and is shared by drawing, snapshots and touch handling.
     */
    @NonNull
    public Drawing drawing;
    private static final Logger log = Logger.VIDEO_CONSUMER;

    @NonNull
    private final Paint bitmapPaint = new Paint();
    /**
     * Rectangle in view coordinates that receives the bitmap. updateScaling recomputes it and
     * onUnbind empties it, and onDraw only reads it.
     */
    @NonNull
    private final RectF dst = new RectF();
    @NonNull
    private ScaleType scaleType = ScaleType.FIT;

    /**
     * One shared instance, so postRequestLayout can be called from any thread and the
     * requestLayout call still runs on the UI thread.
     */
    @NonNull
    private final Runnable requestLayoutRunnable = new Runnable() {
        @Override public void run() {
            requestLayout();
        }
    };

    /**
     * Overlay that counts frames and shows sizes and lifecycle state. It is painted last in
     * onDraw.
     */
    @NonNull
    private final OnScreenDebug debug = new OnScreenDebug();
    /**
     * Reused output buffer for FloatingListener.getSafeRect, so no new Rect is made each time the
     * safe area is recomputed.
     */
    @NonNull
    private final Rect floatingRect = new Rect();
    private String who;
    @Nullable
    private Call call;
    private Participant participant;
    @Nullable
    private DataChannelModule dc;
    /**
     * Set by onStart and cleared by onStop. While false, touch and hover go straight to the
     * default View handling.
     */
    private boolean isStarted;
    /**
     * Turns pinch gestures into zoom values that arrive in onScale. It is only fed events while
     * the remote camera is enabled and the role is HOST.
     */
    @NonNull
    MyScaleGestureDetector scaleDetector;
    /**
     * Taken from configuration.videoOutPointer() in configure. A null value counts as false.
     */
    private boolean allowLiveHoverAndPointer;
    private SystemUiHelper systemUiHelper;
    /**
     * Non-null only while updatePosition has put the view in floating (non-fullscreen) mode. While
     * it is set, onTouchEvent skips all annotation and zoom handling.
     */
    @Nullable
    private FloatingListener floatingListener;

    private SystemBarConfig systemBarConfig;
    /**
     * Source of the camera and player enabled/paused flags and of the camera zoom. It stays null
     * until configure passes one.
     */
    @Nullable
    private RemoteState remoteState;
    private Configuration configuration;
    @NonNull
    private LocalTouchEventListener localTouchEventListener;
    /**
     * Latest frame. onFrame replaces it and onUnbind clears it. Measuring, scaling, drawing and
     * snapshots all read it.
     */
    private Bitmap bitmap;
    private VideoPlayerBar videoPlayerBar;

    public MyVideoConsumerView(Context context) {
        super(context);
        init();
    }

    public MyVideoConsumerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyVideoConsumerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * In the layout editor this returns early, so drawing, scaleDetector and the touch listener
     * stay null there. The updateCameraZoom call does nothing at this point because remoteState is
     * not yet set.
     */
    private void init() {
        if (isInEditMode()) {
            return;
        }
        who = ViewUtils.whoami(this);
        localTouchEventListener = new LocalTouchEventListener(this);
        bitmapPaint.setAntiAlias(false);
        debug.init(this);
        drawing = new Drawing(getContext());
        scaleDetector = new MyScaleGestureDetector(getContext(), this);
        updateCameraZoom();
    }

    /**
     * dst depends on the view size, so it is recomputed here. The floating position is also
     * corrected to fit the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        debug.updateScreenSize(w, h);
        drawing.onSizeChanged(w, h);
        updateScaling();
        if (floatingListener != null) {
            floatingListener.fixPosition(true);
        }
    }

    @AnyThread
    private void postRequestLayout() {
        post(requestLayoutRunnable);
    }

    @NonNull
    public ScaleType getScaleType() {
        return scaleType;
    }

    /**
     * onDraw only reads dst, so dst is recomputed before invalidating; otherwise the new type
     * would not show.
     */
    @UiThread
    public void setScaleType(@NonNull ScaleType type) {
        if(log.d) log.d("setScaleType(%s) %s", type, who);
        this.scaleType = type;
        updateScaling();
        invalidate();
    }

    @UiThread
    public void setDebugEnabled(boolean isEnabled) {
        if(log.d) log.d("setDebugEnabled(%b) %s", isEnabled, who);
        debug.enable(isEnabled);
        invalidate();
    }

    public boolean isDebugEnabled() {
        return debug.isEnabled();
    }

    @UiThread
    public void setFilterBitmap(boolean filterBitmap) {
        if(log.d) log.d("setFilterBitmap(%b) %s", filterBitmap, who);
        this.bitmapPaint.setFilterBitmap(filterBitmap);
        invalidate();
    }

    public boolean isFilterBitmap() {
        return this.bitmapPaint.isFilterBitmap();
    }

    /**
     * Stores the call and participant that findAnnotationsFrom and findAnnotationsTo read when
     * addressing annotation messages.
     */
    @Override
    public void onBind(@NonNull Call call, @NonNull Participant participant) {
        if (log.d) log.d("onBind(%d) %s", participant.id(), who);
        this.call = call;
        this.participant = participant;
        debug.bind(call, participant);
        postInvalidate();
    }

    @Nullable
    @Override
    public Participant participant() {
        return participant;
    }

    @Override
    public void onStart() {
        if (log.d) log.d("onStart() %s", who);
        this.isStarted = true;
        debug.start();
    }

    @Override
    public boolean isStarted() {
        return this.isStarted;
    }

    @Override
    public void onStop() {
        if (log.d) log.d("onStop() %s", who);
        this.isStarted = false;
        debug.stop();
        postInvalidate();
    }

    /**
     * Clearing the bitmap makes onMeasure report 0x0, so a layout is requested. Emptying dst keeps
     * a stale rectangle from being reused for the next frame.
     */
    @Override
    public void onUnbind() {
        if (log.d) log.d("onUnbind() %s", who);
        this.call = null;
        this.participant = null;
        this.bitmap = null;
        dst.setEmpty();
        debug.unbind();
        postRequestLayout();
        postInvalidate();
    }

    /**
     * Only a change in frame size triggers rescaling and relayout. For example, two 640x480 frames
     * in a row just redraw, while a following 1280x720 frame recomputes dst and remeasures. Only
     * post-based calls reach the UI, so this may run off the UI thread.
     */
    @Override
    public void onFrame(@NonNull Frame frame) {
        debug.hit();
        final Bitmap oldBitmap = this.bitmap;
        final Bitmap newBitmap = frame.bitmap;
        final int newW = newBitmap.getWidth();
        final int newH = newBitmap.getHeight();
        this.bitmap = newBitmap;
        if (oldBitmap != null && oldBitmap.getWidth() == newW && oldBitmap.getHeight() == newH) {
            // Same size? Just draw the bitmap
            postInvalidate();
        } else {
            // New bitmap? Need to be positioned
            debug.updateSharedSize(newW, newH, false);
            updateScaling();
            postRequestLayout();
            postInvalidate();
        }
    }

    /**
     * Does nothing until a frame exists. It fits the bitmap size into the current view size
     * according to scaleType, writing the result into dst.
     */
    @AnyThread
    @SuppressLint("WrongThread")
    private void updateScaling() {
        // Bitmap as source
        final Bitmap src = this.bitmap;
        if (src == null) return;
        final int srcW = src.getWidth();
        final int srcH = src.getHeight();
        // Screen as destination
        final int dstW = getWidth();
        final int dstH = getHeight();
        // Apply scaling to dst
        ViewUtils.applyScalingTo(scaleType, dst, srcW, srcH, dstW, dstH);
    }

    /**
     * Draw order matters: video first, annotations over it, debug info on top. A recycled bitmap
     * is skipped, but the overlays are still drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap src = this.bitmap;
        if (src != null && !src.isRecycled()) {
            canvas.drawBitmap(src, null, dst, bitmapPaint);
        }
        drawing.draw(canvas);
        debug.draw(canvas);
    }

    /**
     * With a live frame, copies it at its own resolution and draws the annotations mapped into the
     * frame's bounds, so the result has the video's size. Without one, renders the whole view into
     * a view-sized ARGB_8888 bitmap, which requires the view to have a non-zero size.
     */
    @NonNull
    public Bitmap snapshot() {
        Bitmap bitmap;
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            bitmap = this.bitmap.copy(this.bitmap.getConfig(), true);
            Canvas canvas = new Canvas(bitmap);
            Rect rect = new Rect(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
            drawing.draw(canvas, rect);
        } else {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            draw(canvas);
        }
        return bitmap;
    }

    /**
     * Touch, hover and the send callbacks read the values stored here (configuration.role(),
     * remoteState, dc). The drawing layer also takes its role from the configuration.
     */
    public void configure(@NonNull DataChannelModule dataChannel, SystemUiHelper systemUiHelper,
                          SystemBarConfig systemBarConfig, Configuration configuration,
                          VideoPlayerBar videoPlayerBar, @Nullable RemoteState remoteState) {
        dc = dataChannel;
        this.systemUiHelper = systemUiHelper;
        this.systemBarConfig = systemBarConfig;
        this.configuration = configuration;
        this.videoPlayerBar = videoPlayerBar;
        Boolean value = configuration.videoOutPointer();
         allowLiveHoverAndPointer = value != null && value;
        this.remoteState = remoteState;
        // Drawing
        drawing.configure(configuration.role());
    }

    /**
     * Fits the frame's aspect ratio inside the spec sizes, whatever the spec mode. Example: a
     * 1280x720 frame in a 1080x1920 spec gives percentW 0.84375 and percentH 2.667; the smaller
     * wins, so the view measures 1080x608 (607.5 rounded). With no frame it measures 0x0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Bitmap bitmap = this.bitmap;
        if (bitmap == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        final int sw = bitmap.getWidth();
        final int sh = bitmap.getHeight();
        final float maxWidth = (float) MeasureSpec.getSize(widthMeasureSpec);
        final float maxHeight = (float) MeasureSpec.getSize(heightMeasureSpec);
        final float percentW = maxWidth / (float) sw;
        final float percentH = maxHeight / (float) sh;
        final float percent = Math.min(percentW, percentH);
        final int w = Math.round(sw * percent);
        final int h = Math.round(sh * percent);
        setMeasuredDimension(w, h);
    }

    /**
     * Fullscreen centers the view, fills the parent and stops any floating listener. Otherwise the
     * view becomes a fixed square at the bottom-left, and a floating listener is created once and
     * started within the safe rect. The layout params must be FrameLayout params because of the
     * cast.
     */
    @SuppressLint("RtlHardcoded")
    public void updatePosition() {
        final boolean fullscreen = Util.videoConsumerToFullscreen(call, configuration);
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        if (fullscreen) {
            params.gravity = Gravity.CENTER;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            if (floatingListener != null) {
                floatingListener.stop();
                floatingListener = null;
            }
            setLayoutParams(params);
        } else {
            final int size = getResources().getDimensionPixelSize(R.dimen.universal_call_video_consumer_size);
            final int margin = getResources().getDimensionPixelSize(R.dimen.universal_call_video_consumer_margin);
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
            params.width = size;
            params.height = size;
            setLayoutParams(params);
            if (floatingListener == null) {
                floatingListener = new FloatingListener(this, configuration);
                FloatingListener.getSafeRect(floatingListener, floatingRect, margin, systemUiHelper, systemBarConfig, videoPlayerBar, getContext());
                floatingListener.start(floatingRect);
            }
        }
    }

    /**
     * Recomputes the safe area, for example after system bars change, and restarts floating within
     * it. It does nothing in fullscreen, where no listener exists.
     */
    public void onVisibilityChange() {
        if (floatingListener != null) {
            final int margin = getResources().getDimensionPixelSize(R.dimen.universal_call_video_consumer_margin);
            FloatingListener.getSafeRect(floatingListener, floatingRect, margin, systemUiHelper, systemBarConfig, videoPlayerBar, getContext());
            floatingListener.restart(floatingRect);
        }
    }

    /**
     * Hover goes to the local listener only while the remote camera is enabled and paused, or when
     * live pointer is allowed.
     */
    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (!isStarted()) {
            return super.onHoverEvent(event);
        }
        if ((remoteState != null && remoteState.isCameraEnabled() && remoteState.isCameraPaused())
                || allowLiveHoverAndPointer) {
            return localTouchEventListener.onHover(this, event) || super.onHoverEvent(event);
        }
        return super.onHoverEvent(event);
    }

    /**
     * Checks run in order: floating mode, not started, no remote state, then paused camera or
     * player, then HOST pinch zoom on an enabled camera, and finally the live pointer. The first
     * match decides the result.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;
        if (floatingListener != null) {
            return super.onTouchEvent(event);
        }

        if (!isStarted()) {
            handled = super.onTouchEvent(event);
        } else if (remoteState == null) {
            if (allowLiveHoverAndPointer) {
                handled = localTouchEventListener.onHoverFake(this, event) || super.onTouchEvent(event);
            } else {
                handled = super.onTouchEvent(event);
            }
        } else {
            // A paused camera or player hands the event to the local touch listener. Events it
            // rejects fall back to the default handling.
            if ((remoteState.isCameraEnabled() && remoteState.isCameraPaused())
                    || remoteState.isPlayerEnabled() && remoteState.isPlayerPaused()) {
                if (localTouchEventListener.onTouch(this, event)) {
                    return handled;
                }
                return super.onTouchEvent(event);
            }

            if (remoteState.isCameraEnabled() && configuration.role() == Input.Role.HOST) {
                scaleDetector.onTouchEvent(event);
                if (scaleDetector.isInProgress()) {
                    if (drawing.isLocalActive()) {
                        // When a pinch starts while a local drawing is active, a pointer at (-1,
                        // -1) is reported through onLocalPointer. The event is then consumed so it
                        // is not also drawn.
                        onLocalPointer(-1, -1, true);
                    }
                    return handled;
                }
            }
            if (allowLiveHoverAndPointer) {
                handled = localTouchEventListener.onHoverFake(this, event);
                return handled || super.onTouchEvent(event);
            }
            handled = super.onTouchEvent(event);
        }
        return handled;
    }

    /**
     * Returns the local participant's id in a conference, otherwise 0.
     */
    private int findAnnotationsFrom() {
        if (call != null && call.isConference()) {
            final Participant myself = call.conference().myself();
            if (myself != null) {
                return myself.id();
            }
        }
        return 0;
    }

    /**
     * Returns the bound participant's id in a conference, otherwise 1, so a one-to-one call sends
     * from 0 to 1.
     */
    private int findAnnotationsTo() {
        if (call != null && call.isConference() && participant != null) {
            return participant.id();
        }
        return 1;
    }

    /**
     * x and y are fractions of the view size, sent as bounded integer percents. Nothing is drawn
     * locally here, and submit is not used.
     */
    @Override
    public void onLocalPointer(float x, float y, boolean submit) {
        int from = findAnnotationsFrom();
        int to = findAnnotationsTo();
        DataChannelAction.POINTER2.send(dc, new Object[]{
                ViewUtils.floatPercentToIntPercentBounded(x, false),
                ViewUtils.floatPercentToIntPercentBounded(y, false),
                from, to
        });
        postInvalidate();
    }

    /**
     * Draws locally in pixels, where the fraction times the view size gives, for example, 0.25 on
     * an 800-pixel-wide view = 200, then sends the same point as DRAW2.
     */
    @Override
    public void onLocalDraw(float x, float y, boolean submit) {
        final int from = findAnnotationsFrom();
        final int to = findAnnotationsTo();
        drawing.performLocalDraw(getWidth() * x, getHeight() * y);
        DataChannelAction.DRAW2.send(dc, new Object[]{
                ViewUtils.floatPercentToIntPercentBounded(x, false),
                ViewUtils.floatPercentToIntPercentBounded(y, false),
                from, to
        });
        postInvalidate();
    }

    /**
     * Ends the local stroke and sends DROP2. performLongClick then fires any long-click listener
     * at the end of each stroke.
     */
    @Override
    public void onLocalDrop(float x, float y) {
        final int from = findAnnotationsFrom();
        final int to = findAnnotationsTo();
        drawing.performLocalDrop(getWidth() * x, getHeight() * y);
        DataChannelAction.DROP2.send(dc, new Object[]{
                ViewUtils.floatPercentToIntPercentBounded(x, false),
                ViewUtils.floatPercentToIntPercentBounded(y, false),
                from, to
        });
        performLongClick();
        postInvalidate();
    }

    public void erase() {
        drawing.erase();
        postInvalidate();
    }

    /**
     * The first eight characters of data hold x then y as two 4-digit hexadecimal numbers; for
     * example, "0032" gives 50. Shorter data is ignored, and non-hex text makes parseInt throw.
     * Coordinates are parsed even for ERASE, so ERASE also needs eight characters, and unknown
     * actions return without redrawing.
     */
    @SuppressWarnings("unused")
    public void onPointerEvent(@NonNull DataChannelAction action, @Nullable final String data, boolean isRemote) {
        if (data == null || data.length() < 8) return;

        final float x = ViewUtils.intPercentBoundedToFloatPixel(Integer.parseInt(data.substring(0,4),16), getWidth(), false);
        final float y = ViewUtils.intPercentBoundedToFloatPixel(Integer.parseInt(data.substring(4,8),16), getHeight(), false);

        switch (action) {
            case POINTER:
                if (isRemote) {
                    drawing.performRemotePointer(x, y);
                } else {
                    drawing.performLocalPointer(x, y);
                }
                break;
            case DRAW:
                if (isRemote) {
                    drawing.performRemoteDraw(x, y);
                } else {
                    drawing.performLocalDraw(x, y);
                }
                break;
            case DROP:
                if (isRemote) {
                    drawing.performRemoteDrop(x, y);
                } else {
                    drawing.performLocalDrop(x, y);
                }
                break;
            case ERASE:
                drawing.erase();
                break;
            default:
                return;
        }
        postInvalidate();
    }

    @Nullable
    public Bitmap getBitmap() {
        return this.bitmap;
    }

    /**
     * Converts the float zoom to an integer percent and sends it as ZOOM_CAMERA.
     */
    @Override
    public void onScale(float newZoomValue) {
        int intValue = ViewUtils.floatPercentToIntPercent(newZoomValue);
        DataChannelAction.ZOOM_CAMERA.send(dc, new Object[]{intValue});
    }

    /**
     * Syncs the detector with the remote zoom. This is skipped during a pinch, so a remote update
     * does not override the gesture in progress.
     */
    public void updateCameraZoom() {
        if (remoteState != null && !scaleDetector.isInProgress()) {
            scaleDetector.configure(remoteState.cameraZoom());
        }
    }
}
