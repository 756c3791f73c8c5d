package net.midanex.sdk.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.midanex.sdk.Call;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.Sink;
import net.midanex.sdk.internal.util.ScreenshareProducerHandler;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ViewUtils;

/**
 * ScreenshareProducerFrameLayout is a {@link FrameLayout} that also implements the
 * {@link ScreenshareProducer} interface in order to act as its own producer, sharing its content.
 *
 * @see net.midanex.sdk.ScreenshareProducer ScreenshareProducer
 */

@Keep
@SuppressWarnings( "unused" )
public class ScreenshareProducerFrameLayout
    extends FrameLayout
    implements ScreenshareProducer, ScreenshareProducerHandler.ScreenshareProducerHandlerCallback {

  /*
   * logging
   */
  private static Logger log = Logger.SCREENSHARE_PRODUCER;

  /*
   * other class-wide fields
   */

  private       boolean                    isStarted;
  private       ScreenshareProducerHandler handler;
  private       Sink.Screenshare           sink;
  private       Call                       call;
  private       String                     who;

  @NonNull
  private final OnScreenDebug              debug;

  /**
   *
   * @param context the non-null context
   */
  public ScreenshareProducerFrameLayout( final Context context ) {
    super( context );
    debug = new OnScreenDebug();
    init();
  }

  /**
   *
   * @param context the non-null context
   * @param attrs a non-null android.util.AttributeSet
   */
  public ScreenshareProducerFrameLayout( final Context context, final AttributeSet attrs ) {
    super( context, attrs );
    debug = new OnScreenDebug();
    init();
  }

  /**
   *
   * @param context the non-null context
   * @param attrs a non-null android.util.AttributeSet
   * @param defStyle The style to use for this FrameLayout. This may be 0 to use
   *                 the default style.
   */
  public ScreenshareProducerFrameLayout(
      final Context context, final AttributeSet attrs, final int defStyle ) {
    super( context, attrs, defStyle );
    debug = new OnScreenDebug();
    init();
  }

  /*
   * init (once within c'tors)
   */
  private void init() {
    if ( isInEditMode() )
      return;

    who = ViewUtils.whoami( this );

    debug.init( this );

    // A FrameLayout skips its own drawing by default; this is needed so that dispatchDraw paints
    // the overlay.
    setWillNotDraw( false );
  }

  /**
   * Set if debug information, e.g. performance information, should be displayed
   *
   * @param enabled true to set debug information as being displayed; false to hide
   */
  @UiThread
  public void setDebugEnabled( final boolean enabled ) {
    if ( log.d )
      log.d( "setDebugEnabled(%b) %s", enabled, who );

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

  /*
   * {@link ScreenshareProducer} interface
   */

  /**
   * @see net.midanex.sdk.ScreenshareProducer#onBind(Call, Sink.Screenshare)
   */
  @Override
  public void onBind( @NonNull final Call call, @NonNull final Sink.Screenshare sink ) {
    if ( log.d )
      log.d( "onBind() %s", who );

    this.call = call;
    this.sink = sink;

    debug.bind( call );
  }

  /**
   * @see net.midanex.sdk.ScreenshareProducer#onStart()
   */
  @Override
  public void onStart() {
    if ( log.d )
      log.d( "onStart() %s", who );

    isStarted = true;

    debug.start();

    // The handler gets sink as it is at this point, so onBind must come before onStart.
    handler = new ScreenshareProducerHandler( this, sink );
    handler.setCallback( this );
  }

  /**
   * @see net.midanex.sdk.ScreenshareProducer#isStarted()
   */
  @Override
  public boolean isStarted() {
    return isStarted;
  }

  /**
   * @see net.midanex.sdk.ScreenshareProducer#onStop()
   */
  @Override
  public void onStop() {
    if ( log.d )
      log.d( "onStop() %s", who );

    isStarted = false;

    debug.stop();

    // Assumes onStart ran before; calling stop without a start throws a NullPointerException here.
    handler.teardown();
    //noinspection AssignmentToNull
    handler = null;

    postInvalidate();
  }

  /**
   * @see net.midanex.sdk.ScreenshareProducer#onUnbind()
   */
  @Override
  public void onUnbind() {
    if ( log.d )
      log.d( "onUnbind() %s", who );

    //noinspection AssignmentToNull
    sink = null;
    call = null;

    debug.unbind();

    postInvalidate();
  }

  /*
   * android.view.View overrides
   */

  @Override
  protected void dispatchDraw( @NonNull final Canvas canvas ) {
    // The overlay is drawn after the children so that it appears on top of them.
    super.dispatchDraw( canvas );
    debug.draw( canvas );
  }

  @Override
  public void onScreenshareProducerSend() {
    debug.hit( true );
    // Redraws on each sent frame only while debug is on, so the fps and spinner stay current
    // without extra invalidation otherwise.
    if ( debug.isEnabled() )
      postInvalidate();
  }

  @Override
  public void onScreenshareProducerSize( final int srcWidth, final int srcHeight,
      final int dstWidth, final int dstHeight ) {
    debug.updateSourceSize( srcWidth, srcHeight );
    debug.updateSharedSize( dstWidth, dstHeight, true );
  }

  @Override
  public void onScreenshareProducerSize( final int width, final int height ) {
    debug.updateSharedSize( width, height, true );
  }

  @Override
  protected void onSizeChanged( final int w, final int h, final int oldw, final int oldh ) {
    super.onSizeChanged( w, h, oldw, oldh );
    debug.updateScreenSize( w, h );
  }
}
