package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.ref.WeakReference;

/**
 * Drag or click events for production and keyboard events for testing.
 *
 * <ul>
 * <li><b>Dragging</b> is based on {@link OnTouchListener} and based on the {@link MotionEvent}:{@code ACTION_DOWN},
 * {@code ACTION_MOVE}, {@code ACTION_UP} and {@code ACTION_CANCEL}.</li>
 * <li><b>Keyboard</b> is based on {@link OnHoverListener} and based on the {@link MotionEvent}:{@code ACTION_HOVER_ENTER},
 * {@code ACTION_HOVER_EXIT}, {@code ACTION_HOVER_MOVE}</li>
 * </ul>
 * <p>
 * This class implements both {@link OnHoverListener} and {@link OnTouchListener}, requiring explicit switch via
 * {@link View#setOnTouchListener(OnTouchListener)} and {@link View#setOnHoverListener(OnHoverListener)}.
 * {@link #onHoverFake(View, MotionEvent)} allows testing without a real remote image.
 */
public class LocalTouchEventListener implements View.OnHoverListener, View.OnTouchListener {

    @NonNull
    private final OnLocalTouchEventCallback listener;
    private final float[] coordinatesRemapped = new float[2];
    private final float[] initialCoordinatesRaw = new float[2];
    private final float[] initialCoordinatesRemapped = new float[2];
    @NonNull
    private final WeakReference<View> view;
    private final int touchSlop;
    private final int dropTimeout;
    @Nullable
    private final RectF rect;
    private long lastPointerSent;
    private boolean alreadyExitTouchSlop;
    private boolean resetInitialCoordinates;
    @Nullable
    private Runnable scheduledDrop;

    /**
     * A touch event listener that will be attached to a {@link View}.
     * Useful to get a callback with touch event remapped over a coordinate system
     * 0f..1f x 0f..1f, leaving the remapping logic to the view.
     *
     * @param view the view
     */
    public LocalTouchEventListener(@NonNull View view) {

        this.view = new WeakReference<>(view);
        // The view must implement OnLocalTouchEventCallback, or this cast throws
        // ClassCastException. The view itself is held weakly, but this reference is strong.
        this.listener = (OnLocalTouchEventCallback) view;
        // A press held still for the long-press timeout counts as a drop (a click) at the point of
        // the press.
        this.dropTimeout = ViewConfiguration.getLongPressTimeout();
        this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        this.rect = null;
    }

    /**
     * A touch event listener that will be attached to a {@link View}.
     * Useful to get a callback with touch event remapped over a coordinate system
     * given by the rect (@see {@link ViewUtils#remapLocalCoordinates(float[], float, float, RectF)}),
     * leaving the remapping logic to the view (via rect).
     *
     * @param view the view
     * @param rect the rect remapping local coordinates
     */
    public LocalTouchEventListener(@NonNull View view, @Nullable RectF rect) {

        this.view = new WeakReference<>(view);
        this.listener = (OnLocalTouchEventCallback) view;
        this.dropTimeout = ViewConfiguration.getLongPressTimeout();
        this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        this.rect = rect;
    }

    @Override
    public boolean onHover(View view, MotionEvent event) {

        float x, y;

        if (rect == null) {

            // Positions are divided by the view size and clamped to 0..1. On a view of width 0
            // this gives Infinity or NaN before the clamp.
            x = Math.max(0f, Math.min(1f, event.getX() / view.getWidth()));
            y = Math.max(0f, Math.min(1f, event.getY() / view.getHeight()));

        } else {

            ViewUtils.remapLocalCoordinates(coordinatesRemapped, event.getX(), event.getY(), rect);
            x = coordinatesRemapped[0];
            y = coordinatesRemapped[1];
        }

        boolean consumed = false;

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_HOVER_ENTER:

                sendPointer(x, y, true);
                consumed = true;
                break;
            case MotionEvent.ACTION_HOVER_MOVE:

                sendPointer(x, y, false);
                consumed = true;
                break;
            case MotionEvent.ACTION_HOVER_EXIT:

                // (-1, -1) tells the callback the pointer has left, and it is always flushed.
                sendPointer(-1f, -1f, true);
                consumed = true;
                break;
        }

        return consumed;
    }

    /**
     * Sends touch events as pointer events, to simulate hovering for testing.
     *
     * @param view  the view that captured the motion event
     * @param event the motion event
     * @see #onHover(View, MotionEvent)
     */
    public boolean onHoverFake(View view, MotionEvent event) {

        float x, y;

        if (rect == null) {

            x = Math.max(0f, Math.min(1f, event.getX() / view.getWidth()));
            y = Math.max(0f, Math.min(1f, event.getY() / view.getHeight()));

        } else {

            ViewUtils.remapLocalCoordinates(coordinatesRemapped, event.getX(), event.getY(), rect);
            x = coordinatesRemapped[0];
            y = coordinatesRemapped[1];
        }

        boolean consumed = false;

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:

                sendPointer(x, y, true);
                consumed = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                sendPointer(-1f, -1f, true);
                consumed = true;
                break;
            case MotionEvent.ACTION_MOVE:

                sendPointer(x, y, false);
                consumed = true;
                break;
        }

        return consumed;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        boolean consumed = false;
        float x, y;

        // A second finger means a pinch. The pending drop is cancelled, any drag is released, and
        // the next single-touch event becomes the new reference point.
        if (event.getPointerCount() > 1) {

            // We got multiple fingers, meaning the user just wanted to zoom.
            resetInitialCoordinates = true;
            cancelDrop();

            if (alreadyExitTouchSlop) {
                // If we were already dragging, now we need to release it.
                sendDraw(-1f, -1f, true);
            }

            consumed = true;

        } else {

            // It's a single touch
            x = event.getX();
            y = event.getY();

            float xr, yr;

            if (rect == null) {

                xr = Math.max(0f, Math.min(1f, x / view.getWidth()));
                yr = Math.max(0f, Math.min(1f, y / view.getHeight()));

            } else {

                ViewUtils.remapLocalCoordinates(coordinatesRemapped, x, y, rect);
                xr = coordinatesRemapped[0];
                yr = coordinatesRemapped[1];
            }

            if (resetInitialCoordinates) {

                // We got zoom event, we need to fix reference coordinates in case the user wants to drag
                alreadyExitTouchSlop = false;
                resetInitialCoordinates = false;
                initialCoordinatesRaw[0] = x;
                initialCoordinatesRaw[1] = y;
                initialCoordinatesRemapped[0] = xr;
                initialCoordinatesRemapped[1] = yr;
            }

            switch (event.getActionMasked()) {

                case MotionEvent.ACTION_DOWN:

                    // A press mapped to 0 or less, on or outside the left or top edge, is refused.
                    // Returning false means the view gets no further events for this gesture.
                    if (xr <= 0 || yr <= 0) {

                        return false;
                    }

                    alreadyExitTouchSlop = false;
                    initialCoordinatesRaw[0] = x;
                    initialCoordinatesRaw[1] = y;
                    initialCoordinatesRemapped[0] = xr;
                    initialCoordinatesRemapped[1] = yr;
                    scheduleDrop(xr, yr);
                    consumed = true;
                    break;
                case MotionEvent.ACTION_MOVE:

                    if (!alreadyExitTouchSlop) {

                        // The slop is measured in raw pixels, not remapped units, so the drag
                        // threshold is the same on every view size.
                        float touched = Math.max(Math.abs(x - initialCoordinatesRaw[0]), Math.abs(y - initialCoordinatesRaw[1]));

                        if (touched > touchSlop) {

                            // If we have exit a minimum tap area, this is a drag now. So 'touch' at initial coordinates
                            cancelDrop();
                            // The first draw repeats the press point, so the drawn stroke starts
                            // where the finger went down, not where the slop was crossed.
                            sendDraw(initialCoordinatesRemapped[0], initialCoordinatesRemapped[1], true);
                            sendDraw(xr, yr, true);
                            alreadyExitTouchSlop = true;

                        }

                    } else {

                        // Normal dragging
                        sendDraw(xr, yr, false);
                    }

                    consumed = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:

                    cancelDrop();

                    if (alreadyExitTouchSlop) {
                        // Stop dragging
                        sendDraw(xr, yr, true);
                        sendDraw(-1f, -1f, true);
                    }

                    consumed = true;
                    break;
            }
        }

        return consumed;
    }

    private void scheduleDrop(final float x, final float y) {

        // There is at most one pending drop; a new press replaces the old one.
        cancelDrop();

        scheduledDrop = new Runnable() {
            @Override
            public void run() {

                listener.onLocalDrop(x, y);
            }
        };

        View view = this.view.get();

        // If the view has been garbage collected, no drop is scheduled.
        if (view != null) {

            view.postDelayed(scheduledDrop, dropTimeout);
        }
    }

    private void cancelDrop() {

        if (scheduledDrop != null) {

            View view = this.view.get();

            if (view != null) {

                view.removeCallbacks(scheduledDrop);
            }

            scheduledDrop = null;
        }
    }

    private void sendPointer(float x, float y, boolean force) {

        // Events that are not forced are sent with flush=true at most once every 30 ms. Forced
        // sends do not reset the timer, so the next move after them may flush at once.
        boolean draw = force || System.currentTimeMillis() - lastPointerSent > ViewUtils.MINIMUM_TIME_INTERVAL_FOR_POINTER;
        listener.onLocalPointer(x, y, draw);

        if (!force && draw) {
            lastPointerSent = System.currentTimeMillis();
        }
    }

    private void sendDraw(float x, float y, boolean force) {

        boolean draw = force || System.currentTimeMillis() - lastPointerSent > ViewUtils.MINIMUM_TIME_INTERVAL_FOR_POINTER;
        listener.onLocalDraw(x, y, draw);

        if (!force && draw) {
            lastPointerSent = System.currentTimeMillis();
        }
    }

    /**
     * A convenience callback to remap local touches/clicks to x,y in 0f..1f (x 0f..1f)
     *
     * @see ViewUtils#remapLocalCoordinates(float[], float, float, RectF)
     */
    public interface OnLocalTouchEventCallback {

        /**
         * A drag event. On ACTION_UP, x and y will be {@code -1f}. On other actions, flush will
         * indicate whether we should flush this even now or rather pile it with others, to avoid
         * flushing in the recorder and network too often (because of drag events piling up).
         *
         * @param x     x 0f..1f
         * @param y     y 0f..1f
         * @param flush whether this event should be flushed now
         */
        void onLocalDraw(float x, float y, boolean flush);

        /**
         * A click event, at remapped absolute coordinates (x,y in 0f..1f (x 0f..1f)).
         *
         * @param x the x coordinate
         * @param y the y coordinate
         */
        void onLocalDrop(float x, float y);

        /**
         * A pointer event. On ACTION_UP, x and y will be {@code -1f}. On other actions, flush will
         * indicate whether we should flush this even now or rather pile it with others, to avoid
         * flushing in the recorder and network too often (because of pointer events piling up).
         *
         * @param x     x 0f..1f
         * @param y     y 0f..1f
         * @param flush whether this event should be flushed now
         */
        void onLocalPointer(float x, float y, boolean flush);
    }
}
