package com.lanmezo.universal.internal.messaging;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * RecyclerView laid over other views that only takes the touches landing on one of its items:
 * a gesture starting between or around the items goes to the views below.
 */
public class TouchThroughRecyclerView extends RecyclerView {

    private final int[] location = new int[2];

    public TouchThroughRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Refusing the down event hands the whole gesture to the next view under the touch
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && findChildViewUnder(ev.getX(), ev.getY()) == null) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * @return true when the event's screen position lies on one of the visible items
     */
    public boolean isHit(@NonNull MotionEvent ev) {
        if (getVisibility() != VISIBLE) {
            return false;
        }
        getLocationOnScreen(location);
        return findChildViewUnder(ev.getRawX() - location[0], ev.getRawY() - location[1]) != null;
    }
}
