package net.midanex.sdk.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.webkit.WebView;

import net.midanex.sdk.Call;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.Sink;
import net.midanex.sdk.internal.util.ScreenshareProducerHandler;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ViewUtils;

/** A WebView implementation that can capture screens into a screenshare. */
@Keep public class ScreenshareProducerWebView extends WebView implements ScreenshareProducer,
                                                                         ScreenshareProducerHandler.ScreenshareProducerHandlerCallback
{
	private static final Logger log = Logger.SCREENSHARE_PRODUCER;

	@NonNull private final OnScreenDebug debug = new OnScreenDebug();

	@Nullable private Call call;
	@Nullable private Sink.Screenshare sink;
	@Nullable private ScreenshareProducerHandler handler;
	private String who;
	private boolean isStarted;

	public ScreenshareProducerWebView(Context context)
	{
		super(context);
		init();
	}

	public ScreenshareProducerWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ScreenshareProducerWebView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init()
	{
		// In the layout editor nothing is set up, so who stays null and the debug overlay is never
		// initialised.
		if (!isInEditMode()) {
			who = ViewUtils.whoami(ScreenshareProducerWebView.this);

			// init the on-screen debug view.
			debug.init(this);
		}
	}

	@SuppressWarnings("unused")
	@UiThread public void setDebugEnabled(boolean enabled)
	{
		if (log.d) log.d("setDebugEnabled(%b) %s", enabled, who);

		// use the on-screen debug view implementation.
		debug.enable(enabled);
		invalidate();
	}

	public boolean isDebugEnabled()
	{
		return debug.isEnabled();
	}

	@Override public void onBind(@NonNull Call call, @NonNull Sink.Screenshare sink)
	{
		if (log.d) log.d("onBind() %s", who);

		this.call = call;
		this.sink = sink;

		// update the on-screen debug view.
		debug.bind(call);
	}

	/**
	 * Expects onBind to have run first, because the handler is built with the current sink, which
	 * is null before binding or after onUnbind.
	 */
	@Override public void onStart()
	{
		if (log.d) log.d("onStart() %s", who);

		isStarted = true;

		// update the on-screen debug view.
		debug.start();

		// create and start the processing handler.
		handler = new ScreenshareProducerHandler(ScreenshareProducerWebView.this, sink);
		handler.setCallback(ScreenshareProducerWebView.this);
	}

	@Override public boolean isStarted()
	{
		return isStarted;
	}

	/**
	 * Expects a preceding onStart, since handler is used here without a null check and is cleared
	 * afterwards.
	 */
	@Override public void onStop()
	{
		if (log.d) log.d("onStop() %s", who);

		isStarted = false;

		// update the on-screen debug view.
		debug.stop();

		// stop and teardown the processing handler.
		handler.teardown();
		handler = null;

		// postInvalidate works from any thread, unlike invalidate, and this callback carries no
		// UI-thread annotation.
		postInvalidate();
	}

	@Override public void onUnbind()
	{
		if (log.d) log.d("onUnbind() %s", who);

		sink = null;
		call = null;

		// update the on-screen debug view.
		debug.unbind();

		postInvalidate();
	}

	/**
	 * The WebView paints its page first, so the debug overlay is drawn on top of the page content.
	 */
	@Override protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// update the on-screen debug view.
		debug.draw(canvas);
	}

	/**
	 * Every sent frame is counted even while the overlay is off. A redraw is only requested when
	 * the overlay is visible, so sent frames don't force repaints.
	 */
	@Override public void onScreenshareProducerSend()
	{
		// update the on-screen debug view frame rate.
		debug.hit(true);

		// if the on-screen debug view is enabled.
		if (debug.isEnabled()) {
			// request an update (NOTE: we need to update the on-screen debug view counters).
			postInvalidate();
		}
	}

	/**
	 * Source and shared sizes arrive together here. The two-argument overload below updates only
	 * the shared size.
	 */
	@Override public void onScreenshareProducerSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight)
	{
		// update debug overlay with the source and shared sizes.
		debug.updateSourceSize(srcWidth, srcHeight);
		debug.updateSharedSize(dstWidth, dstHeight, true);
	}

	@Override public void onScreenshareProducerSize(int width, int height)
	{
		// update debug overlay with the shared size.
		debug.updateSharedSize(width, height, true);
	}

	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		debug.updateScreenSize(w, h);
	}
}
