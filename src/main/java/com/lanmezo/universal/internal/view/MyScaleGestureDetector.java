/*
 * Turns pinch gestures into a zoom level between 0 and 1. A running factor is kept between 1 and
 * 5, and each step from the wrapped ScaleGestureDetector multiplies into it. The callback gets
 * (factor - 1) / 4 when a gesture begins and ends, and at most once per 60 ms while it runs.
 * configure and reset set the factor directly without calling back; callers pass touch events in
 * through onTouchEvent.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A wrapper around a {@link ScaleGestureDetector} that will give a callback with a float value
 * from 0 (not scaled), to 1 (scaled, the max)
 */
class MyScaleGestureDetector {

    private final float MIN = 1.0f;
    private final float MAX = 5.0f;

    @NonNull
    private final OnScaleCallback callback;
    private final ScaleGestureDetector detector;
    /**
     * Running zoom factor, changed by pinches, configure and reset.
     */
    @FloatRange(from = 1, to = 5)
    private float scaleFactor = 1;
    /**
     * Time of the last callback, used to throttle updates during a pinch.
     */
    private long time;

    MyScaleGestureDetector(Context context, @NonNull OnScaleCallback callback) {

        this.callback = callback;
        final MySimpleOnScaleGestureListener listener = new MySimpleOnScaleGestureListener();
        this.detector = new ScaleGestureDetector(context, listener);
    }

    void reset() {

        this.scaleFactor = 1;
    }

    void configure(@FloatRange(from = 0, to = 1) float value) {

        // Inverse of the callback mapping: 0 gives 1, 0.5 gives 3, 1 gives 5.
        this.scaleFactor = (value * 4) + 1;
    }

    boolean onTouchEvent(@NonNull MotionEvent event) {

        return detector.onTouchEvent(event);
    }

    boolean isInProgress() {

        return detector.isInProgress();
    }

    private void callback() {

        callback.onScale((scaleFactor - 1) / 4);
        time = System.currentTimeMillis();
    }

    interface OnScaleCallback {

        void onScale(@FloatRange(from = 0, to = 1) float value);
    }

    private class MySimpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private final float EPSILON = 0.025f;
        private final long DELTA = 60;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            float calculatedScaleFactor = detector.getScaleFactor();

            // Returning false lets ScaleGestureDetector keep building up the change until it
            // passes EPSILON, so slow pinches still add up.
            if (Math.abs(calculatedScaleFactor - 1f) < EPSILON) {

                return false;
            }

            calculatedScaleFactor *= scaleFactor;
            calculatedScaleFactor = Math.max(MIN, Math.min(calculatedScaleFactor, MAX));

            if (scaleFactor != calculatedScaleFactor) {

                long now = System.currentTimeMillis();
                scaleFactor = calculatedScaleFactor;

                // The factor is updated on every step, but callbacks are throttled. onScaleEnd
                // still reports the final value.
                if (now - time > DELTA) {

                    callback();
                }
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            callback();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            callback();
            super.onScaleEnd(detector);
        }
    }
}
