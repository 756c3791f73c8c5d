package com.lanmezo.universal.internal.view;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Panning the shared screen with two fingers. */
@RunWith(RobolectricTestRunner.class)
public class MyScreenshareConsumerViewTest {

    @Test
    public void aTwoFingerPanMovesTheImageOnlyByWhatTheTwoFingersMove() {
        final MyScreenshareConsumerView view = new MyScreenshareConsumerView(RuntimeEnvironment.getApplication());
        final MyScreenshareConsumerView.DragGestureDetector drag = view.new DragGestureDetector();

        // One finger moves 50 px, a second finger comes down, and both move 50 px further.
        drag.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100));
        drag.onTouchEvent(event(MotionEvent.ACTION_MOVE, 150));
        drag.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 150, 150));
        drag.onTouchEvent(event(MotionEvent.ACTION_MOVE, 200, 200));

        assertEquals(50f, drag.offsetX, 0f);
        assertEquals(0f, drag.offsetY, 0f);
    }

    /** An event with a finger at each given x, the first at y 100 and the second at y 200. */
    private static MotionEvent event(int action, float... xs) {
        final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100 * (i + 1);
        }
        return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
