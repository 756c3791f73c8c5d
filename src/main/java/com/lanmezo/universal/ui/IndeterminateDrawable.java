/*
 * Draws an indeterminate spinner whose angle and arc length are both worked out from the time
 * since start(), so the only animation state is that start timestamp. draw() paints the current
 * frame and, while running, schedules run() one frame later through the drawable's callback; run()
 * clears the pending flag and invalidates, which brings the next draw(). stop() cancels the
 * pending frame and redraws a still arc, and the Builder scales stroke and size by screen density.
 */
package com.lanmezo.universal.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

/**
 * An indeterminate progress spinner: an arc that turns while its length grows and shrinks.
 */
public class IndeterminateDrawable extends Drawable implements Animatable, Runnable {

    /**
     * About sixty frames per second.
     */
    private static final long FRAME_DELAY = 16L;
    private static final long ROTATION_PERIOD = 2000L;
    private static final long SWEEP_PERIOD = 1333L;
    private static final float MIN_SWEEP = 20f;
    private static final float MAX_SWEEP = 280f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final int size;
    private long startTime;
    private boolean running;
    private boolean scheduled;

    private IndeterminateDrawable(int color, float strokeWidth, int size) {
        this.size = size;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        final long elapsed = running ? SystemClock.uptimeMillis() - startTime : 0L;
        // Example: 500 ms after start gives 360 * 500 / 2000 = 90 degrees.
        final float rotation = 360f * (elapsed % ROTATION_PERIOD) / ROTATION_PERIOD;
        final double phase = 2 * Math.PI * (elapsed % SWEEP_PERIOD) / SWEEP_PERIOD;
        // The cosine moves the length smoothly between the limits: at phase 0 it is 20 degrees,
        // and at half the period, about 666 ms, cos is -1 so it reaches 20 + 260 = 280 degrees.
        final float sweep = MIN_SWEEP + (MAX_SWEEP - MIN_SWEEP) * (float) (0.5 - 0.5 * Math.cos(phase));
        // Canvas angles start at three o'clock, so subtracting 90 starts the arc at twelve.
        canvas.drawArc(arcBounds, rotation - 90f, sweep, false, paint);
        // The next frame is asked only while drawn, so a spinner off screen costs nothing.
        if (running && !scheduled) {
            scheduled = true;
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
        }
    }

    @Override
    public void run() {
        // Cleared before invalidating so that the draw this triggers can schedule the next frame.
        scheduled = false;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Inset by the stroke width so that the half of the stroke lying outside the arc path
        // stays inside the bounds: 48-pixel bounds with a 4-pixel stroke give a 44-pixel square.
        final float side = Math.min(bounds.width(), bounds.height()) - paint.getStrokeWidth();
        arcBounds.set(bounds.exactCenterX() - side / 2, bounds.exactCenterY() - side / 2,
                bounds.exactCenterX() + side / 2, bounds.exactCenterY() + side / 2);
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            // Each fresh start resets the clock, so the spinner begins at twelve o'clock with its
            // shortest arc.
            startTime = SystemClock.uptimeMillis();
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        if (running) {
            running = false;
            // Reset here because the cancelled run() will never clear it, and a later start()
            // could otherwise never schedule a frame.
            scheduled = false;
            unscheduleSelf(this);
            invalidateSelf();
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The arc covers only part of the bounds and is anti-aliased, so the result always has
        // transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private final float density;
        @ColorInt
        private int color = Color.GRAY;

        public Builder(@NonNull Context context) {
            this.density = context.getResources().getDisplayMetrics().density;
        }

        public Builder color(@ColorInt int color) {
            this.color = color;
            return this;
        }

        public IndeterminateDrawable build() {
            // Example: at density 2 the stroke is 8 pixels and the intrinsic size 96 pixels.
            return new IndeterminateDrawable(color, 4 * density, Math.round(48 * density));
        }
    }
}
