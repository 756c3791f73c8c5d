/*
 * Centers each RecyclerView item horizontally. It measures the child against the parent's size and
 * padding, then splits the leftover width into equal left and right offsets.
 */
package com.lanmezo.universal.internal.messaging;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class CenterItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // AT_MOST caps the child at the parent width but still lets a wrap_content child report
        // its natural width. Height is left UNSPECIFIED because only the width feeds the offsets.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST);
        final int horizontalPadding = parent.getPaddingLeft() + parent.getPaddingRight();
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        final int verticalPadding = parent.getPaddingTop() + parent.getPaddingBottom();
        final int widthMeasureSpec = ViewGroup.getChildMeasureSpec(widthSpec, horizontalPadding, view.getLayoutParams().width);
        final int heightMeasureSpec = ViewGroup.getChildMeasureSpec(heightSpec, verticalPadding, view.getLayoutParams().height);

        view.measure(widthMeasureSpec, heightMeasureSpec);

        // Example: a parent 1080 wide with 40 + 40 padding and a 600-wide child gives 1080 - 80 -
        // 600 = 400, so 200 goes on each side. An odd margin loses one pixel to integer division.
        final int margin = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() - view.getMeasuredWidth();
        outRect.set(margin / 2, 0, margin / 2, 0);
    }

}
