/*
 * Turns any non-null View into a ScreenshareProducer without the view implementing the interface
 * itself. The producer holds the view weakly and follows a bind, start, stop, unbind lifecycle.
 * onBind stores the call and sink. onStart builds a ScreenshareProducerHandler from the view and
 * that sink, so onBind has to come first. onStop tears the handler down, and onUnbind clears the
 * bound references.
 */
package net.midanex.sdk.internal.view;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.lang.ref.WeakReference;

import net.midanex.sdk.Call;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.Sink;
import net.midanex.sdk.internal.RtccExceptions;
import net.midanex.sdk.internal.util.ScreenshareProducerHandler;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ViewUtils;

/**
 * {@link ScreenshareProducerFactory} is used to obtain {@link ScreenshareProducer} instances
 * that share the content of a given {@link android.view.View View}.
 *
 * @see net.midanex.sdk.ScreenshareProducer ScreenshareProducer
 * @see net.midanex.sdk.Sink.Screenshare Screenshare
 */
@Keep
@SuppressWarnings( "OverlyComplexClass" )
public final class ScreenshareProducerFactory {

  /*
   * log
   */
  protected static final Logger log = Logger.SCREENSHARE_PRODUCER;

  /**
   * Obtain new {@link ScreenshareProducer} from given {@link View}
   *
   * @param view the view to share; must not be null
   *
   * @return new {@link ScreenshareProducer} instance
   */
  @NonNull
  public static ScreenshareProducer from( @Nullable final View view ) {
    // A null view fails here with an exception, before any producer exists.
    if ( view == null )
      throw RtccExceptions.newNullPointerException( "[view] must not be null" );

    return new ScreenshareProducerLeech( view );
  }

  private static class ScreenshareProducerLeech implements ScreenshareProducer {

    private final String                      who;
    @NonNull
    private final WeakReference<View>         view;
    private       ScreenshareProducerHandler  handler;
    private       Call                        call;
    private       Sink.Screenshare            sink;
    private       boolean                     isStarted;

    private ScreenshareProducerLeech( @NonNull final View view ) {
      // The producer holds the view only through this weak reference, so the producer alone does
      // not keep the view reachable.
      this.view = new WeakReference<>( view );
      this.who = ViewUtils.whoami( view );
    }

    @Override
    public void onBind( @NonNull final Call call, @NonNull final Sink.Screenshare sink ) {
      if ( log.d )
        log.d( "onBind() %s", who );

      this.call = call;
      this.sink = sink;
    }

    @Override
    public void onStart() {
      if ( log.d )
        log.d( "onStart() %s", who );

      final View hyperView = this.view.get();

      // If the view has already been collected, onStart only logs. isStarted stays false and no
      // handler is created.
      if ( hyperView == null ) {
        log.e( "[view] reference is null" );
        return;
      }

      isStarted = true;

      // The handler receives the sink stored by onBind. If onStart runs before onBind, that sink
      // is still null.
      handler = new ScreenshareProducerHandler( view.get(), sink );
    }

    @Override
    public boolean isStarted() {
      return isStarted;
    }

    @Override
    public void onStop() {
      if ( log.d )
        log.d( "onStop() %s", who );

      isStarted = false;

      // The null check keeps onStop harmless when onStart returned early or when onStop runs
      // twice.
      if ( handler != null ) {
        handler.teardown();
        handler = null;
      }
    }

    @Override
    public void onUnbind() {
      if ( log.d )
        log.d( "onUnbind() %s", who );

      // Unbinding leaves the handler alone, because the handler is torn down only in onStop.
      sink = null;
      call = null;
    }
  }

}
