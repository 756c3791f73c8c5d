/*
 * Hosts the video producer child views, sizes itself from the active producer, paints overlays
 * above them and links touches to annotations sent over the data channel. The camera, UVC and
 * player children come from the inflated layout. configure() supplies the call, data channel and
 * configuration that layout, touch and annotation code later read, and setActiveProducer() picks
 * which producer drives measuring, touch handling and the debug overlay. Local gestures reach
 * LocalTouchEventListener, which calls back into onLocal*, and these draw locally and send
 * coordinates. Incoming hex coordinates arrive through onPointerEvent and feed the same Drawing.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.api.reference.Reference;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.util.CallParameters;
import com.lanmezo.universal.internal.util.SystemUiHelper;
import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Trace;

import net.midanex.sdk.Call;
import net.midanex.sdk.DataChannelModule;
import net.midanex.sdk.Participant;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.util.Logger;

/**
 * Manages, wraps MyVideoProducer instances.
 */
public class MyVideoProducerWrapper extends FrameLayout implements LocalTouchEventListener.OnLocalTouchEventCallback {

    //region FIELDS
    private static final Logger log = Logger.VIDEO_PRODUCER;
    private final Collimator collimator = new Collimator();
    /**
     * Reused by every measure pass instead of allocating a new Dimension each time.
     */
    private final @NonNull Dimension measureDim = new Dimension();
    /**
     * Reused as the output of FloatingListener.getSafeRect whenever the floating bounds are
     * computed.
     */
    private final @NonNull Rect floatingRect = new Rect();
    private @NonNull MyVideoProducerCameraView cameraProducer;
    private @NonNull UvcPreview usbPreview;
    private @NonNull MyVideoProducerPlayerView playerProducer;
    private @Nullable MyVideoProducer activeProducer;
    private @Nullable FloatingListener floatingListener;
    private @Nullable Call call;
    private @Nullable DataChannelModule dc;
    /**
     * Set in configure from configuration.videoOutPointer(); a null setting counts as false.
     */
    private boolean allowLiveHoverAndPointer;
    private @NonNull LocalTouchEventListener localTouchEventListener;

    @NonNull
    Drawing drawing;
    private String who;
    private Configuration configuration;
    private SystemUiHelper systemUiHelper;
    private SystemBarConfig systemBarConfig;
    private VideoPlayerBar videoPlayerBar;
    //endregion

    //region CONSTRUCTOR
    public MyVideoProducerWrapper(Context context) {
        super(context);
        init();
    }

    public MyVideoProducerWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyVideoProducerWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // In the layout editor the method returns early, so who, the touch listener and the
        // drawing stay null.
        if(isInEditMode()) return;
        who = ViewUtils.whoami(this);
        localTouchEventListener = new LocalTouchEventListener(this);
        drawing = new Drawing(getContext());
        setWillNotDraw(false);

        collimator.init(this);
    }
    //endregion

    //region CALLBACK
    public void configure(@Nullable Call call,
                          @NonNull DataChannelModule dc,
                          SystemUiHelper systemUiHelper,
                          SystemBarConfig systemBarConfig,
                          @NonNull Configuration configuration,
                          VideoPlayerBar videoPlayerBar) {
        this.call = call;
        this.dc = dc;
        Boolean videoOutPointer = configuration.videoOutPointer();
        // Unboxing is guarded so a missing option means live hover and pointer are off, never a
        // NullPointerException.
        this.allowLiveHoverAndPointer = videoOutPointer != null && videoOutPointer;
        this.systemUiHelper = systemUiHelper;
        this.systemBarConfig = systemBarConfig;
        this.configuration = configuration;
        this.videoPlayerBar = videoPlayerBar;
        drawing.configure(configuration.role());
        Reference.Usecase usecase = configuration.usecase();
        // Without a use case the collimator keeps its previous ratio and safe area.
        if (usecase != null) {
            collimator.ratio(usecase.ocrRatio);
            // Only half of the use case value is passed, e.g. an ocrSafeArea of 20 gives 10.
            collimator.safeArea(usecase.ocrSafeArea / 2);
        }
        // With no call the collimator is hidden, whatever the call parameters would say.
        boolean collimatorEnabled = call != null && CallParameters.getShowCollimator(call);
        collimator.show(collimatorEnabled);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The drawing, the floating position and the collimator rectangle all follow the new size
        // before a redraw is requested.
        drawing.onSizeChanged(w, h);

        if (floatingListener != null) {
            floatingListener.fixPosition(true);
        }

        collimator.updateRect(w, h);

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super runs first so the children are measured with the incoming specs; only this view's
        // own size is then replaced.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Fields are copied to locals so one pass sees a consistent producer and call. Order of
        // choice: no producer uses the plain specs, a known preview size wins, a camera with no
        // preview size yet uses the call's video profile and orientation, and anything else falls
        // back to the specs.
        MyVideoProducer availableProducer = activeProducer;
        Call availableCall = call;
        if(availableProducer == null) {
            ViewUtils.measureWithSpecs(measureDim, widthMeasureSpec, heightMeasureSpec);
        }
        else {
            Size previewSize = availableProducer.getPreviewSize();
            if(previewSize == null) {
                if(availableProducer instanceof MyVideoProducerCameraView && availableCall != null) {
                    VideoModule.Profile videoProfile = availableCall.parameters().videoProfile();
                    boolean portrait = getResources().getBoolean(R.bool.universal_isPortrait);
                    ViewUtils.measureWithVideoProfile(measureDim, videoProfile, portrait, widthMeasureSpec, heightMeasureSpec);
                }
                else {
                    ViewUtils.measureWithSpecs(measureDim, widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                ViewUtils.measureWithPreviewSize(measureDim, previewSize, widthMeasureSpec, heightMeasureSpec);
            }
        }
        setMeasuredDimension(measureDim.width, measureDim.height);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These fields are null until inflation finishes, so onTouchEvent comparisons against
        // cameraProducer only work after it.
        cameraProducer = findViewById(R.id.universal_video_producer_camera);
        usbPreview = findViewById(R.id.universal_video_producer_uvc);
        playerProducer = findViewById(R.id.universal_video_producer_player);
    }

    //endregion

    //region LAYOUT
    @SuppressLint("RtlHardcoded")
    public void updatePosition() {
        // Fullscreen centers the view over the parent and discards any floating listener.
        // Otherwise the view becomes a square of the producer size at the bottom right and floats.
        boolean fullscreen = Util.videoProducerToFullscreen(call, configuration);
        FrameLayout.LayoutParams params = (LayoutParams) getLayoutParams();
        if (fullscreen) {
            params.gravity = Gravity.CENTER;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            if (floatingListener != null) {
                floatingListener.stop();
                floatingListener = null;
            }
            setLayoutParams(params);
        }
        else {
            int size = getResources().getDimensionPixelSize(R.dimen.universal_call_video_producer_size);
            int margin = getResources().getDimensionPixelSize(R.dimen.universal_call_video_producer_margin);
            params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            params.width = size;
            params.height = size;
            setLayoutParams(params);

            // A floating listener is created once; later calls while floating keep it and its old
            // safe rect, which only onVisibilityChange recomputes.
            if (floatingListener == null) {
                floatingListener = new FloatingListener(this, configuration);
                FloatingListener.getSafeRect(floatingListener, floatingRect, margin, systemUiHelper, systemBarConfig, videoPlayerBar, getContext());
                floatingListener.start(floatingRect);
            }
        }
    }
    //endregion

    //region TOUCH EVENT

    @Override public boolean onHoverEvent(final MotionEvent event) {
        // Hover is handled only for a started producer that is paused, or live with pointer
        // allowed. Example: started, live and allowLiveHoverAndPointer false falls through to
        // super.
        MyVideoProducer producer = activeProducer;
        if(producer == null) return super.onHoverEvent(event);
        if(!producer.isStarted()) return super.onHoverEvent(event);
        if(!producer.isPaused() && !allowLiveHoverAndPointer) return super.onHoverEvent(event);
        if(localTouchEventListener.onHover(this, event)) return true;

        return super.onHoverEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility") @Override
    public boolean onTouchEvent(MotionEvent event) {

        // While floating, touches bypass annotations entirely and go to the default FrameLayout
        // handling.
        if(floatingListener != null) {
            return super.onTouchEvent(event);
        }

        MyVideoProducer producer = activeProducer;
        if(producer == null) return super.onTouchEvent(event);
        if(!producer.isStarted()) return super.onTouchEvent(event);

        // For a live producer the scale detector sees each event first. During a pinch an active
        // local drawing sends a pointer at (-1, -1) through onLocalPointer, and the event is
        // consumed.
        if(!producer.isPaused()) {

            // ignore event if it was a zoom gesture

            if(producer == cameraProducer) {
                cameraProducer.scaleDetector.onTouchEvent(event);
                if(cameraProducer.scaleDetector.isInProgress()) {
                    if(drawing.isLocalActive()) this.onLocalPointer(-1.0f, -1.0f, true);
                    return true;
                }
            }
            else if(producer instanceof UvcProducer) {
                MyScaleGestureDetector detector = ((UvcProducer)producer).scaleDetector;
                if(detector != null) {
                    detector.onTouchEvent(event);
                    if(detector.isInProgress()) {
                        if(drawing.isLocalActive()) this.onLocalPointer(-1.0f, -1.0f, true);
                        return true;
                    }
                }
            }

            // a live producer forwards the touch as a hover when allowed; the event is always consumed
            return allowLiveHoverAndPointer ?
                    localTouchEventListener.onHoverFake(this, event) || true :
                    true;
        }

        // A paused producer takes touches as annotation input, falling back to super when the
        // listener does not consume them.
        return (localTouchEventListener.onTouch(this, event) || super.onTouchEvent(event));
    }
    /**
     * True only while the camera producer is active and reports a front source; the result is
     * passed as the flag for the x conversion only.
     */
    private boolean isCameraFront() {
        if( activeProducer == cameraProducer ) {
            VideoModule.CameraSource src = cameraProducer.getSource();
            return ( src != null ) && src.isFront();
        }
        return false;
    }


    /**
     * Both annotation ends resolve to the local participant id in a conference, and to 0 outside a
     * conference or when myself() is null.
     */
    private int findAnnotationsFrom() {
        Call current = this.call;
        if(current != null) {
            if(current.isConference()) {
                Participant p = current.conference().myself();
                if(p != null) {
                    return p.id();
                }
            }
        }
        return 0;
    }
    private int findAnnotationsTo() {
        Call current = this.call;
        if (current != null) {
            if (current.isConference()) {
                Participant p = current.conference().myself();
                if (p != null) {
                    return p.id();
                }
            }
        }
        return 0;
    }
    //endregion

    //region TOUCH ON SCREEN CALLBACK
    @Override
    public void onLocalPointer(float px, float py, boolean send) {
        // px and py are fractions of the view size. A pointer is only sent, not drawn here; the
        // drawing updates if the action comes back through onPointerEvent.
        int from = findAnnotationsFrom();
        int to = findAnnotationsTo();
        int xv = ViewUtils.floatPercentToIntPercentBounded(px, isCameraFront());
        int yv = ViewUtils.floatPercentToIntPercentBounded(py, false);
        DataChannelAction.POINTER2.send(dc, xv, yv, from, to);
        postInvalidate();
    }

    @Override
    public void onLocalDraw(float px, float py, boolean send) {
        int from = findAnnotationsFrom();
        int to = findAnnotationsTo();
        // Fractions are scaled to pixels for the local drawing, e.g. px 0.5 on an 800 px wide view
        // gives 400.
        float left = getWidth() * px;
        float top = getHeight() * py;
        this.drawing.performLocalDraw(left, top);
        int xv = ViewUtils.floatPercentToIntPercentBounded(px, isCameraFront());
        int yv = ViewUtils.floatPercentToIntPercentBounded(py, false);
        DataChannelAction.DRAW2.send(dc, xv, yv, from, to);
        postInvalidate();
    }

    @Override
    public void onLocalDrop(float px, float py) {
        int from = findAnnotationsFrom();
        int to = findAnnotationsTo();
        this.drawing.performLocalDrop(getWidth() * px, getHeight() * py);
        int xv = ViewUtils.floatPercentToIntPercentBounded(px, isCameraFront());
        int yv = ViewUtils.floatPercentToIntPercentBounded(py, false);
        DataChannelAction.DROP2.send(dc, xv, yv, from, to);
        // After sending the drop, long-click listeners on this view are fired.
        performLongClick();
        postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children paint first and a failure in them is only logged, so the collimator, drawing
        // and debug overlay still paint above, in that order.
        try { super.dispatchDraw(canvas); }
        catch(Exception e) { Trace.e(e); }
        collimator.draw(canvas);
        drawing.draw(canvas);

        MyVideoProducer producer = activeProducer;
        if(producer != null) {
            producer.onScreenDebug().draw(canvas);
        }
    }

    //endregion

    //region ANNOTATIONS
    public void erase() {
        drawing.erase();
        postInvalidate();
    }

    //endregion

    public void showCollimator(boolean show) {
        collimator.show(show);
        invalidate();
    }

    //region PROTOCOL
    public void onPointerEvent(@NonNull DataChannelAction action, @Nullable String dataStr, boolean remote) {
        // dataStr holds x then y as four hex digits each, e.g. "01F400C8" gives 500 and 200, which
        // are converted to pixels against the current width and height. Shorter strings are
        // ignored; a non-hex prefix makes Integer.parseInt throw.
        if(dataStr != null && dataStr.length() >= 8) {
            float px = ViewUtils.intPercentBoundedToFloatPixel(Integer.parseInt(dataStr.substring(0, 4), 16), getWidth(), isCameraFront());
            float py = ViewUtils.intPercentBoundedToFloatPixel(Integer.parseInt(dataStr.substring(4, 8), 16), getHeight(), false);
            // The remote flag chooses the remote or local side of Drawing; unlisted actions return
            // without a redraw.
            switch(action) {
                case POINTER:
                    if(remote) drawing.performRemotePointer(px, py);
                    else drawing.performLocalPointer(px, py);
                    break;

                case DRAW:
                    if(remote) drawing.performRemoteDraw(px, py);
                    else drawing.performLocalDraw(px, py);
                    break;

                case DROP:
                    if(remote) drawing.performRemoteDrop(px, py);
                    else drawing.performLocalDrop(px, py);
                    break;

                case ERASE:
                    drawing.erase();
                    break;

                default:
                    return;
            }
            postInvalidate();
        }
    }
    //endregion

    public void setActiveProducer(@Nullable MyVideoProducer activeProducer) {
        // Only stored; the new producer affects measuring once the next layout pass runs.
        this.activeProducer = activeProducer;
    }

    public void onVisibilityChange() {
        // Only a floating view reacts: the safe rect is recomputed with the current system UI and
        // the listener restarts inside it.
        if (floatingListener != null) {
            int margin = getResources().getDimensionPixelSize(R.dimen.universal_call_video_consumer_margin);
            FloatingListener.getSafeRect(floatingListener, floatingRect, margin, systemUiHelper, systemBarConfig, videoPlayerBar, getContext());
            floatingListener.restart(floatingRect);
        }
    }
}
