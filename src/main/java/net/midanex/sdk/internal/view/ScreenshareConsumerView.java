package net.midanex.sdk.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.AnyThread;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.view.View;

import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import net.midanex.sdk.ScreenshareConsumer;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ScaleType;
import net.midanex.sdk.util.ViewUtils;

/**
 * Displays received screenshare frames as a scaled bitmap. Frame callbacks may come from other
 * threads, so view work from them goes through post, postInvalidate and postRequestLayout.
 */
@Keep
@SuppressWarnings( "unused" )
public class ScreenshareConsumerView extends View implements ScreenshareConsumer {

  private static final Logger log = Logger.SCREENSHARE_CONSUMER;

  @NonNull
  private final Paint bitmapPaint;
  @NonNull
  private final RectF dst;
  @NonNull
  private final Runnable requestLayoutRunnable;
  @NonNull
  private final OnScreenDebug debug;

  private String whoami;

  private Bitmap bitmap;
  private Call   call;

  private boolean isStarted;

  @NonNull
  private ScaleType scaleType;

  public ScreenshareConsumerView( final Context context ) {
    super( context );
    bitmapPaint = new Paint();
    dst = new RectF();
    scaleType = ScaleType.FIT;
    // Created once and reused, so that posting a layout request does not allocate on each frame.
    requestLayoutRunnable = new Runnable() {
      @Override
      public void run() {
        requestLayout();
      }
    };
    debug = new OnScreenDebug();
    init();
  }

  public ScreenshareConsumerView( final Context context, final AttributeSet attrs ) {
    super( context, attrs );
    bitmapPaint = new Paint();
    dst = new RectF();
    scaleType = ScaleType.FIT;
    requestLayoutRunnable = new Runnable() {
      @Override
      public void run() {
        requestLayout();
      }
    };
    debug = new OnScreenDebug();
    init();
  }

  public ScreenshareConsumerView(
      final Context context, final AttributeSet attrs, final int defStyle ) {
    super( context, attrs, defStyle );
    bitmapPaint = new Paint();
    dst = new RectF();
    scaleType = ScaleType.FIT;
    requestLayoutRunnable = new Runnable() {
      @Override
      public void run() {
        requestLayout();
      }
    };
    debug = new OnScreenDebug();
    init();
  }

  private void init() {
    // In the layout editor nothing is set up, so whoami stays null and the debug overlay draws no
    // id line.
    if ( isInEditMode() )
      return;

    whoami = ViewUtils.whoami( this );

    // Anti-aliasing is off for bitmap drawing; filtering is controlled on its own by
    // setFilterBitmap.
    bitmapPaint.setAntiAlias( false );

    debug.init( this );
  }

  @Override
  protected void onMeasure( final int widthMeasureSpec, final int heightMeasureSpec ) {
    final Bitmap bitmap = this.bitmap;

    // Without a frame the normal View measuring is used; once a frame arrives, the view measures
    // against the bitmap size.
    if ( bitmap == null ) {
      super.onMeasure( widthMeasureSpec, heightMeasureSpec );
      return;
    }

    final ViewUtils.Dimension dimension = ViewUtils.getMeasuredDimension( widthMeasureSpec,
        heightMeasureSpec, bitmap.getWidth(), bitmap.getHeight() );

    setMeasuredDimension( dimension.width, dimension.height );
  }

  @Override
  protected void onSizeChanged( final int w, final int h, final int oldw, final int oldh ) {
    super.onSizeChanged( w, h, oldw, oldh );

    debug.updateScreenSize( w, h );

    // dst depends on the view size, so it has to be computed again when the size changes.
    updateScaling();
  }

  @AnyThread
  private void postRequestLayout() {
    post( requestLayoutRunnable );
  }

  /**
   * Gets the current ScaleType that is used to scale the bounds of an image to the bounds of this
   * view. The default value is {@link ScaleType#FIT}.
   *
   * @return The current ScaleType constant.
   */
  @NonNull
  public ScaleType getScaleType() {
    return scaleType;
  }

  /**
   * Controls how the image should be resized or moved to match the size of this view.
   *
   * @param scaleType The desired scaling mode.
   */
  @UiThread
  public void setScaleType( @NonNull final ScaleType scaleType ) {
    if ( log.d )
      log.d( "setScaleType(%s) %s", scaleType, whoami );

    this.scaleType = scaleType;

    updateScaling();

    invalidate();
  }

  /**
   * Set if debug information, e.g. performance information, should be displayed
   *
   * @param enabled true to set debug information as being displayed; false to hide
   */
  @UiThread
  public void setDebugEnabled( final boolean enabled ) {
    if ( log.d )
      log.d( "setDebugEnabled(%b) %s", enabled, whoami );

    debug.enable( enabled );

    invalidate();
  }

  /**
   * Returns true if debug information is displayed, see {@link #setDebugEnabled(boolean)}
   *
   * @return true if debug information is displayed; false if not
   */
  public boolean isDebugEnabled() {
    return debug.isEnabled();
  }

  /**
   * Set whether or not this view should filter its drawn Bitmap. Filtering makes the output
   * look better when the bitmap is scaled, at the cost of some performance.
   *
   * @param value true to enable filtering; false to disable it
   */
  @UiThread
  public void setFilterBitmap( final boolean value ) {
    if ( log.d )
      log.d( "setFilterBitmap(%b) %s", value, whoami );

    bitmapPaint.setFilterBitmap( value );

    invalidate();
  }

  /**
   * Returns true if the currently drawn {@link Bitmap} is filtered
   *
   * @return true if the currently drawn {@link Bitmap} is filtered
   */
  public boolean isFilterBitmap() {
    return bitmapPaint.isFilterBitmap();
  }

  /*
   * {@link ScreenshareConsumer} interface
   */

  @Override
  public void onBind( @NonNull final Call call ) {
    if ( log.d )
      log.d( "onBind() %s", whoami );

    this.call = call;

    debug.bind( call );

    postInvalidate();
  }

  @Override
  public void onStart() {
    if ( log.d )
      log.d( "onStart() %s", whoami );

    isStarted = true;

    debug.start();
  }

  @Override
  public boolean isStarted() {
    return isStarted;
  }

  @Override
  public void onStop() {
    if ( log.d )
      log.d( "onStop() %s", whoami );

    isStarted = false;

    debug.stop();

    postInvalidate();
  }

  @Override
  public void onUnbind() {
    if ( log.d )
      log.d( "onUnbind() %s", whoami );

    this.call = null;
    this.bitmap = null;
    // Clearing dst together with the bitmap keeps a stale target rectangle from being used for the
    // next stream.
    dst.setEmpty();

    debug.unbind();

    postRequestLayout();
    postInvalidate();
  }

  @Override
  public void onFrame( @NonNull final Frame frame ) {
    debug.hit();

    final Bitmap bitmap = this.bitmap;
    final Bitmap frameBitmap = frame.bitmap;
    final int frameBitmapWidth = frameBitmap.getWidth();
    final int frameBitmapHeight = frameBitmap.getHeight();

    // The new frame is stored before the scaling update below, because updateScaling reads
    // this.bitmap.
    this.bitmap = frameBitmap;

    // A first frame or a size change needs a new scale and a new layout; same-sized frames only
    // need a redraw.
    if ( bitmap == null || bitmap.getWidth() != frameBitmapWidth
        || bitmap.getHeight() != frameBitmapHeight ) {

      debug.updateSharedSize( frameBitmapWidth, frameBitmapHeight, false );

      updateScaling();

      postRequestLayout();

      // A layout request alone may not bring a redraw when the view bounds stay the same.
      postInvalidate();
      return;
    }

    postInvalidate();
  }

  /**
   * Runs on the frame thread from onFrame while getWidth/getHeight are read, which is why the
   * thread lint is suppressed; dst may be changed while onDraw reads it.
   */
  @SuppressLint( "WrongThread" )
  @AnyThread
  private void updateScaling() {
    final Bitmap bitmap = this.bitmap;
    if ( bitmap != null ) {
      ViewUtils.applyScalingTo( scaleType, dst, bitmap.getWidth(), bitmap.getHeight(), getWidth(),
          getHeight() );
    }
  }

  /*
   * {@link View} overrides
   */

  @Override
  protected void onDraw( final Canvas canvas ) {
    final Bitmap bitmap = this.bitmap;

    // A frame bitmap may already be recycled by the time it is drawn, so it is checked first.
    if ( bitmap != null && !bitmap.isRecycled() )
      canvas.drawBitmap( bitmap, null, dst, bitmapPaint );

    debug.draw( canvas );
  }
}
