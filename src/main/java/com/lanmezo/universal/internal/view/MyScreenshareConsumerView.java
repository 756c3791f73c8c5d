/*
 * Displays the frames of a screenshare call as a bitmap and carries pointer and drawing events
 * both ways. Each frame's bitmap is fitted into dst by the scale type. On every draw dst is copied
 * into dstCopy, shifted by the two-finger pan offsets, grown by the pinch scale and clamped to the
 * view. dstCopy is shared with LocalTouchEventListener, whose callbacks send local pointer, draw
 * and drop events through the screenshare module. Remote events come back in onPointer, are scaled
 * by dst's size and handed to Drawing. The call binds through onBind, onStart, onFrame, onStop and
 * onUnbind, and onUnbind needs an earlier onBind.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.AnyThread;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.lanmezo.universal.model.Configuration;

import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import net.midanex.sdk.ScreenshareConsumer;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ScaleType;

@Keep
public class MyScreenshareConsumerView extends View implements
        LocalTouchEventListener.OnLocalTouchEventCallback,
        ScreenshareConsumer,
        ScreenshareModule.PointerReceiver {


  private static final Logger log = Logger.SCREENSHARE_CONSUMER;

  /**
   * Anti-aliasing is turned off in init; setFilterBitmap turns bitmap filtering on or off.
   */
  private final @NonNull Paint bitmapPaint = new Paint();
  /**
   * Where the unzoomed, unpanned bitmap sits in view coordinates, rebuilt by updateScaling and
   * emptied on unbind. onPointer multiplies remote coordinates by its width and height.
   */
  private final @NonNull RectF dst = new RectF();

  // scaling related
  private final @NonNull RectF dstCopy = new RectF();
  private @NonNull ScaleType scaleType = ScaleType.FIT;
  /**
   * One reused instance, so postRequestLayout can queue requestLayout on the UI thread from any
   * thread.
   */
  private final @NonNull Runnable requestLayoutRunnable = new Runnable() {
    @Override
    public void run() {
      requestLayout();
    }
  };
  private final @NonNull OnScreenDebug debug;
  private String who;
  private Call call;
  private ScreenshareModule screenshare;
  private @NonNull
  LocalTouchEventListener localTouchEventListener;
  private @NonNull
  ScaleGestureListener scaleGestureListener;
  private @NonNull
  ScaleGestureDetector scaleGestureDetector;
  private @NonNull
  DragGestureDetector dragGestureDetector;
  private @NonNull
  Drawing drawing;
  @Nullable
  private Bitmap bitmap;
  private boolean isStarted;

  public MyScreenshareConsumerView(Context context) {
    super(context);
    debug = new OnScreenDebug();
    init();
  }

  public MyScreenshareConsumerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    debug = new OnScreenDebug();
    init();
  }

  public MyScreenshareConsumerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    debug = new OnScreenDebug();
    init();
  }

  /**
   * In the layout editor only debug is created; the listeners, detectors and drawing stay unset
   * there.
   */
  private void init() {
    if (!isInEditMode()) {
      who = ViewUtils.whoami(this);
      bitmapPaint.setAntiAlias(false);
      debug.init(this);
      // The listener holds dstCopy itself, so it sees the rect as last drawn, with zoom and pan
      // applied.
      localTouchEventListener = new LocalTouchEventListener(this, dstCopy);
      scaleGestureListener = new ScaleGestureListener();
      scaleGestureDetector = new ScaleGestureDetector(getContext(), scaleGestureListener);
      dragGestureDetector = new DragGestureDetector();
      // The setter exists from API 19 on. Turning off quick scale leaves two-finger pinch as the
      // only way to zoom.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        scaleGestureDetector.setQuickScaleEnabled(false);
      }
      drawing = new Drawing(getContext());
    }
  }

  public void configure(@NonNull Configuration configuration) {
    drawing.configure(configuration.role());
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    debug.updateScreenSize(w, h);
    // A new view size changes how the bitmap fits, so dst is rebuilt.
    updateScaling();
  }

  @AnyThread
  private void postRequestLayout() {
    post(requestLayoutRunnable);
  }

  public @NonNull
  ScaleType getScaleType() {
    return scaleType;
  }

  @UiThread
  public void setScaleType(@NonNull ScaleType type) {
    if (log.d) {
      log.d("setScaleType(%s) %s", type, who);
    }
    scaleType = type;
    updateScaling();
    invalidate();
  }

  @UiThread
  public void setDebugEnabled(boolean enabled) {
    if (log.d) {
      log.d("setDebugEnabled(%b) %s", enabled, who);
    }
    debug.enable(enabled);
    invalidate();
  }

  public boolean isDebugEnabled() {
    return debug.isEnabled();
  }

  @UiThread
  public void setFilterBitmap(boolean filter) {
    if (log.d) {
      log.d("setFilterBitmap(%b) %s", filter, who);
    }
    bitmapPaint.setFilterBitmap(filter);
    invalidate();
  }

  public boolean isFilterBitmap() {
    return bitmapPaint.isFilterBitmap();
  }

  /**
   * Registering as pointer receiver routes remote events to onPointer. postInvalidate can be
   * called off the UI thread.
   */
  @Override
  public void onBind(@NonNull Call call) {
    if (log.d) {
      log.d("onBind() %s", who);
    }
    this.call = call;
    this.screenshare = call.screenshare();
    debug.bind(call);
    screenshare.pointerReceiver(this);
    postInvalidate();
  }

  @Override
  public void onStart() {
    if (log.d) {
      log.d("onStart() %s", who);
    }
    isStarted = true;
    debug.start();
  }

  @Override
  public boolean isStarted() {
    return isStarted;
  }

  @Override
  public void onStop() {
    if (log.d) {
      log.d("onStop() %s", who);
    }
    isStarted = false;
    debug.stop();
    postInvalidate();
  }

  @Override
  @SuppressWarnings("PMD.NullAssignment")
  public void onUnbind() {
    if (log.d) {
      log.d("onUnbind() %s", who);
    }
    screenshare.releasePointerReceiver();
    call = null;
    screenshare = null;
    bitmap = null;
    dst.setEmpty();
    debug.unbind();
    postRequestLayout();
    postInvalidate();
  }

  /**
   * Stores the frame's bitmap reference. A frame the same size as the last one only redraws. The
   * first frame, or one of a new size, rebuilds the scaling, which also resets zoom to 1. Example:
   * 1280x720 after 1280x720 just invalidates, while 720x1280 takes the rescale path.
   */
  @Override
  public void onFrame(@NonNull Frame frame) {
    debug.hit();

    final Bitmap oldBitmap = bitmap;
    final Bitmap newBitmap = frame.bitmap;
    final int width = newBitmap.getWidth();
    final int height = newBitmap.getHeight();
    this.bitmap = newBitmap;

    // If size is the same invalidate else update scaling
    if (oldBitmap != null && oldBitmap.getWidth() == width && oldBitmap.getHeight() == height) {
      postInvalidate();
    } else {
      debug.updateSharedSize(width, height, false);
      updateScaling();
      postRequestLayout();
      postInvalidate();
    }
  }

  @AnyThread
  private void updateScaling() {
    // Does nothing until the first frame arrives. applyScalingTo writes into dst and returns the
    // aspect that bounds zoom; Drawing gets dst's size truncated to whole pixels.
    final Bitmap bitmap = this.bitmap;
    if (bitmap != null) {
      final float aspect = ViewUtils.applyScalingTo(scaleType, this.dst, bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight());
      scaleGestureListener.setAspect(aspect); // update min/max
      drawing.onSizeChanged((int) dst.width(), (int) dst.height());
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // dstCopy is rebuilt from dst on every draw, so offsets and scale apply once rather than
    // piling up. A recycled bitmap is skipped, and the debug overlay is drawn either way.
    final Bitmap bitmap = this.bitmap;
    if (bitmap != null && !bitmap.isRecycled()) {

      // copy bounds
      dstCopy.set(dst);

      // translate
      dstCopy.offset(dragGestureDetector.offsetX, dragGestureDetector.offsetY);

      // scale
      final float scale = scaleGestureListener.scale;
      // Clamping runs after scaling so it tests the final size. It also writes its correction back
      // into the drag offsets, so the next draw starts from the clamped position.
      MyScreenshareConsumerView.scale(dstCopy, scale);
      dragGestureDetector.constraintsRect();

      canvas.drawBitmap(bitmap, null, dstCopy, bitmapPaint);
      // Overlays are drawn into dstCopy so they follow the zoom and pan.
      drawing.draw(canvas, dstCopy);
    }
    debug.draw(canvas);
  }

  @NonNull
  public Bitmap snapshot() {
    final Bitmap snapshot;
    if (bitmap == null || bitmap.isRecycled()) {
      snapshot = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
      draw(new Canvas(snapshot));
    } else {
      snapshot = bitmap.copy(bitmap.getConfig(), true);
      final Canvas canvas = new Canvas(snapshot);
      drawing.draw(canvas, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
    }
    return snapshot;
  }

  @Nullable
  public Bitmap getBitmap() {
    return bitmap;
  }

  @Override
  public boolean onHoverEvent(MotionEvent event) {
    // The local listener gets hover events first; the default handling runs only if it declines
    // them.
    return localTouchEventListener.onHover(this, event) || super.onHoverEvent(event);
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public boolean onTouchEvent(MotionEvent event) {
    // The gesture detectors see an event only when the local listener accepts it. The scale
    // detector runs first, so the drag detector's pointer-down reads span and focus already
    // updated for this event.
    final boolean consumed;
    final boolean results = localTouchEventListener.onTouch(this, event);
    if (results) {
      scaleGestureDetector.onTouchEvent(event);
      dragGestureDetector.onTouchEvent(event);
      consumed = true;
    } else {
      consumed = super.onTouchEvent(event);
    }
    return consumed;
  }

  @Override
  public void onLocalPointer(float x, float y, boolean send) {
    // The send flag decides whether the event is sent out; drops are always sent.
    this.send(send, x, y, Flags.FLAG_POINTER);
  }

  @Override
  public void onLocalDraw(float x, float y, boolean send) {
    send(send, x, y, Flags.FLAG_DRAW);
  }

  @Override
  public void onLocalDrop(float x, float y) {
    send(true, x, y, Flags.FLAG_DROP);
  }

  // type: 0 = pointer, 1 = draw, 2 = drop
  private void send(boolean send, float x, float y, int type) {
    // Nothing is sent while no module is bound, for example after onUnbind.
    if (send && screenshare != null) {
      screenshare.sendPointer(x, y, type);
    }
  }

  /**
   * Grows the rect about its centre. Example: (0,0,100,50) at 1.5 gives diffWidth 25 and
   * diffHeight 12.5, so (-25,-12.5,125,62.5), still centred at (50,25).
   */
  private static void scale(RectF rect, float scale) {
    final float width = rect.width();
    final float height = rect.height();

    final float diffWidth = (width * scale - width) / 2f;
    final float diffHeight = (height * scale - height) / 2f;

    rect.set(rect.left - diffWidth,
        rect.top - diffHeight,
        rect.right + diffWidth,
        rect.bottom + diffHeight
    );
  }

  @Override
  public void onPointer(float x, float y, int type) {

    // Remote coordinates are multiplied by dst's size, relative to dst's own origin. Example: x
    // 0.5 on a dst 800 wide gives 400. Unknown types are ignored.
    final float dstWidth = dst.width();
    final float dstHeight = dst.height();

    switch (type) {
      case Flags.FLAG_POINTER:
        drawing.performRemotePointer(dstWidth * x, dstHeight * y);
        postInvalidate();
        break;
      case Flags.FLAG_DRAW:
        drawing.performRemoteDraw(dstWidth * x, dstHeight * y);
        postInvalidate();
        break;
      case Flags.FLAG_DROP:
        drawing.performRemoteDrop(dstWidth * x, dstHeight * y);
        postInvalidate();
        break;
      case Flags.FLAG_ERASE:
        // clear all drawings
        erase();
        postInvalidate();
        break;
      default:
        break;
    }
  }

  public void erase() {
    drawing.erase();
    postInvalidate();
  }

  /**
   * Two-finger pan. offsetX and offsetY add up finger motion, onDraw reads them, and
   * constraintsRect corrects them.
   */
  public class DragGestureDetector {

    /**
     * The system touch slop in pixels. Panning starts only once the first pointer moves further
     * than this from where the second finger came down.
     */
    private final int touchSlope;
    float initialX;
    float initialY;
    float initialSpan;
    float lastX;
    float lastY;
    float offsetX;
    float offsetY;
    boolean dragging = false;

    public DragGestureDetector() {
      super();
      touchSlope = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public boolean onTouchEvent(MotionEvent ev) {
      final int pointerCount = ev.getPointerCount();
      final float x = ev.getX();
      final float y = ev.getY();

      switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          lastX = x;
          lastY = y;
          break;

        case MotionEvent.ACTION_POINTER_DOWN:
          // getX and getY give pointer index 0. Its position becomes both the slop origin and the
          // base for the step-by-step deltas.
          initialX = x;
          initialY = y;
          lastX = x;
          lastY = y;
          initialSpan = scaleGestureDetector.getCurrentSpan();
          float focusX = scaleGestureDetector.getFocusX();
          float focusY = scaleGestureDetector.getFocusY();
          break;

        case MotionEvent.ACTION_MOVE:
          if (pointerCount == 1) {
            if (dstCopy.contains(x, y)) {
              float widthPercent = 100f * Math.abs(x - dstCopy.left) / dstCopy.width();
              float heightPercent = 100f * Math.abs(y - dstCopy.top) / dstCopy.height();
            }
          } else {
            // Once the slop is passed, dragging stays true until up or cancel, and each move adds
            // the change since the last event. Example: slop 24 and x moving from 100 to 130 gives
            // dx 30, so panning starts.
            final float dx = x - initialX;
            final float dy = y - initialY;
            // react on drag gesture (ACTION_MOVE)
            if (dragging || Math.abs(dx) > touchSlope || Math.abs(dy) > touchSlope) {
              dragging = true;
              offsetX += x - lastX;
              offsetY += y - lastY;
              postInvalidate();
            }
            lastX = x;
            lastY = y;
          }
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          // when the drag gesture has completed
          dragging = false;
          break;
      }
      // tell the system that we handled the event and we want to get future events as well
      return true;
    }

    /**
     * Works on each axis in turn. A rect that fits is centred. A rect larger than the view with
     * one edge inside is shifted until that edge meets the view's edge. Example: height 1000 with
     * top -300 and bottom 900 shifts down 100, to -200 and 1000.
     */
    private void constraintsRect() {

      // enforce constrains on Y-Axis
      // height is less then view
      if (dstCopy.height() <= getHeight()) {
        final float diffY = getHeight() / 2 - dstCopy.centerY();
        dstCopy.offset(0, diffY);
        offsetY += diffY;
      }
      // image top is off screen and bottom is within
      else if (dstCopy.top < 0 && dstCopy.bottom < getHeight()) {
        final float diffY = getHeight() - dstCopy.bottom;
        dstCopy.offset(0, diffY);
        offsetY += diffY;
      }
      // image bottom is off screen and top is within
      else if (dstCopy.bottom > getHeight() && dstCopy.top > 0) {
        final float diffY = -dstCopy.top;
        dstCopy.offset(0, diffY);
        offsetY += diffY;
      }

      // enforce constrains on X-Axis
      // width is less then view
      if (dstCopy.width() < getWidth()) {
        final float diffX = getWidth() / 2 - dstCopy.centerX();
        dstCopy.offset(diffX, 0);
        offsetX += diffX;
      }
      // image left is off screen and right is within
      else if (dstCopy.left < 0 && dstCopy.right < getWidth()) {
        final float diffX = getWidth() - dstCopy.right;
        dstCopy.offset(diffX, 0);
        offsetX += diffX;
      }
      // image right is off screen and left is within
      else if (dstCopy.right > getWidth() && dstCopy.left > 0) {
        final float diffX = -dstCopy.left;
        dstCopy.offset(diffX, 0);
        offsetX += diffX;
      }
    }
  }

  /**
   * Keeps scale within minScale and maxScale. Until threshold is set, a pinch must change the
   * factor by at least 15% before zoom starts. After that, steps over 0.1% apply until the gesture
   * ends.
   */
  public class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private float scale = 1;
    private float minScale = 1f;
    private float maxScale = 1;
    private boolean threshold = false;

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      // Don't let the object get too small or too large.
      boolean consumed = true;
      final double delta = threshold ? 0.001 : 0.15;
      if (Math.abs(detector.getScaleFactor() - 1.0f) < delta) {
        // Returning false makes the detector keep collecting movement, so small steps add up into
        // the next factor.
        consumed = false;
      } else {
        threshold = true;
        // Example: scale 1.5, factor 2 and max 2 gives 3, clamped to 2.
        scale = Math.min(Math.max(minScale, scale * detector.getScaleFactor()), maxScale);
        MyScreenshareConsumerView.this.postInvalidate();
      }
      return consumed;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      // The next pinch must pass the 15% dead zone again.
      threshold = false;
      super.onScaleEnd(detector);
    }

    /**
     * Resets zoom to 1 and sets the cap to twice the larger of 1 and 1/aspect. Example: aspect 0.5
     * gives max 4, and aspect 2 gives max 2.
     */
    public void setAspect(float aspect) {
      scale = 1f;
      minScale = 1f;
      maxScale = 2 * Math.max(minScale, 1 / aspect);
    }
  }

}
