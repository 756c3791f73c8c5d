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
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.view.View;

import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import net.midanex.sdk.Participant;
import net.midanex.sdk.VideoConsumer;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ScaleType;
import net.midanex.sdk.util.ViewUtils;

/** A View implementation that can display incoming video streams from a particular Participant. */
@Keep public class VideoConsumerView extends View implements VideoConsumer
{
	private static final Logger log = Logger.VIDEO_CONSUMER;

	@NonNull private final Paint bitmapPaint = new Paint();
	@NonNull private final RectF dst = new RectF();
	@NonNull private ScaleType scaleType = ScaleType.FIT;
	@Nullable private Bitmap bitmap;

	/**
	 * One shared Runnable means posting a layout request per frame allocates nothing, and
	 * requestLayout itself then runs on the UI thread.
	 */
	@NonNull private final Runnable requestLayoutRunnable = new Runnable()
	{
		@Override public void run()
		{
			requestLayout();
		}
	};

	@NonNull private final OnScreenDebug debug = new OnScreenDebug();

	@Nullable private Call call;
	@Nullable private Participant participant;
	private String who;
	private boolean isStarted;

	public VideoConsumerView(Context context)
	{
		super(context);
		init();
	}

	public VideoConsumerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public VideoConsumerView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init()
	{
		if (!isInEditMode()) {
			who = ViewUtils.whoami(VideoConsumerView.this);

			// disable anti-aliasing for the bitmap.
			bitmapPaint.setAntiAlias(false);

			// init the on-screen debug view.
			debug.init(this);
		}
	}

	/**
	 * Once a frame exists, the measured size is derived from the bitmap's width and height and the
	 * given specs. Before that, default View measuring applies. The field is copied first because
	 * onFrame may replace it meanwhile.
	 */
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final Bitmap bitmap = this.bitmap;
		if (bitmap == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			int imageWidth = bitmap.getWidth();
			int imageHeight = bitmap.getHeight();

			ViewUtils.Dimension dim = ViewUtils.getMeasuredDimension(widthMeasureSpec, heightMeasureSpec, imageWidth, imageHeight);
			setMeasuredDimension(dim.width, dim.height);
		}
	}

	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		debug.updateScreenSize(w, h);
		// dst depends on the view size, so it is recomputed whenever that size changes.
		updateScaling();
	}

	@AnyThread private void postRequestLayout()
	{
		post(requestLayoutRunnable);
	}

	/**
	 * Efficient scaleType getter.
	 *
	 * @return The current scale type, never null.
	 */
	@SuppressWarnings("unused")
	@NonNull public ScaleType getScaleType()
	{
		return scaleType;
	}

	/**
	 * @param type The new scale type to be applied to the bitmap before onDraw, must not be null.
	 */
	@SuppressWarnings({"unused", "TypeMayBeWeakened"})
	@UiThread public void setScaleType(@NonNull ScaleType type)
	{
		if (log.d) log.d("setScaleType(%s) %s", type, who);

		scaleType = type;

		// calculate scaling now, invalidate to paint.
		updateScaling();
		// Scaling is recomputed before the redraw so the new type takes effect on the next paint.
		invalidate();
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

	@SuppressWarnings({"unused", "WeakerAccess"})
	@UiThread public void setFilterBitmap(boolean filter)
	{
		if (log.d) log.d("setFilterBitmap(%b) %s", filter, who);

		bitmapPaint.setFilterBitmap(filter);
		invalidate();
	}

	public boolean isFilterBitmap()
	{
		return bitmapPaint.isFilterBitmap();
	}

	@Override public void onBind(@NonNull Call call, @NonNull Participant participant)
	{
		if (log.d) log.d("onBind(%d) %s", participant.id(), who);

		this.call = call;
		this.participant = participant;

		// update the on-screen debug view.
		debug.bind(call, participant);

		// redraw with the new binding.
		postInvalidate();
	}

	@Override @Nullable public Participant participant()
	{
		return participant;
	}

	@Override public void onStart()
	{
		if (log.d) log.d("onStart() %s", who);

		isStarted = true;

		// update the on-screen debug view.
		debug.start();
	}

	@Override public boolean isStarted()
	{
		return isStarted;
	}

	@Override public void onStop()
	{
		if (log.d) log.d("onStop() %s", who);

		isStarted = false;

		// update the on-screen debug view.
		debug.stop();

		// the last bitmap stays on screen, only a redraw is requested.
		postInvalidate();
	}

	@Override public void onUnbind()
	{
		if (log.d) log.d("onUnbind() %s", who);

		call = null;
		participant = null;

		// drop the last frame and its scaling.
		bitmap = null;
		dst.setEmpty();

		// update the on-screen debug view.
		debug.unbind();

		// Without a bitmap, onMeasure falls back to default sizing, so the layout has to be
		// redone.
		postRequestLayout();
		postInvalidate();
	}

	/**
	 * Layout work happens only when the size changes. For example, 640x480 followed by 640x480
	 * just redraws, while 640x480 followed by 1280x720 rescales, re-lays out and redraws.
	 */
	@Override public void onFrame(@NonNull Frame frame)
	{
		// update the on-screen debug view frame rate.
		debug.hit();

		// keep the previous bitmap to compare its size with the new frame.
		final Bitmap lastBitmap = bitmap;

		final Bitmap lastFrameBitmap = frame.bitmap;
		final int frameWidth = lastFrameBitmap.getWidth();
		final int frameHeight = lastFrameBitmap.getHeight();

		// now set the frame's bitmap as **the** bitmap to be painted.
		bitmap = lastFrameBitmap;

		// if there was a previous bitmap of the same size.
		if (lastBitmap != null && lastBitmap.getWidth() == frameWidth && lastBitmap.getHeight() == frameHeight) {
			// just do a normal bitmap 'change' & invalidate.
			postInvalidate();
		} else {
			// resolution changed, update debug overlay.
			debug.updateSharedSize(frameWidth, frameHeight, false);

			// first frame or resolution changed, we need to update the layout.
			updateScaling();
			postRequestLayout();
			postInvalidate();
		}
	}

	/**
	 * May run off the UI thread when called from onFrame, and reads the current view size. Without
	 * a bitmap, dst is left as it is.
	 */
	@SuppressLint("WrongThread")
	@AnyThread private void updateScaling()
	{
		final Bitmap lastBitmap = bitmap;
		if (lastBitmap != null) {
			//noinspection ConstantConditions
			ViewUtils.applyScalingTo(scaleType,
					dst, lastBitmap.getWidth(), lastBitmap.getHeight(), getWidth(), getHeight());
		}
	}

	@Override protected void onDraw(Canvas canvas)
	{
		final Bitmap lastBitmap = bitmap;
		// A recycled bitmap cannot be drawn, so such a frame is skipped and only the overlay is
		// painted. The whole bitmap is mapped into dst.
		if (lastBitmap != null && !lastBitmap.isRecycled()) {
			canvas.drawBitmap(lastBitmap, null, dst, bitmapPaint);
		}

		// update the on-screen debug view.
		debug.draw(canvas);
	}
}
