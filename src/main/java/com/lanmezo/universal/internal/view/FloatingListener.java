/*
 * Lets the user drag a view around inside its parent and keeps it inside inset bounds held in
 * rect. start attaches the listener and places the view once the parent has a size. onTouch moves
 * the view with the finger after it passes the touch slop. restart swaps in new bounds with an
 * animation, and a view resting on an edge stays on that edge. fixPosition re-clamps the current
 * spot, and getSafeRect computes the bounds from margin, system insets and bar heights. rect
 * starts empty, so clamping before start uses zero insets.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.HorizontalScrollView;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.util.SystemUiHelper;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Input;

/**
 * Sets a position and a touch listener to the 'floating' view,
 * handling its dragging and idle positions.
 */
public class FloatingListener implements View.OnTouchListener {

    /**
     * Distance in pixels the finger must move from the down point before the view follows, so a
     * plain tap does not nudge it.
     */
    private final int touchSlop;
    /**
     * Set whenever a configuration is given. getSafeRect then adds a button bar height to the
     * bottom bound.
     */
    private final boolean hasLocalBar;
    /**
     * True only for the HOST role. getSafeRect then adds a button bar height to the top bound.
     */
    private final boolean hasRemoteBar;
    @NonNull
    private final View view;
    @NonNull
    private final View parent;
    /**
     * Per-side insets rather than a rectangle: left/top are the minimum x/y, right/bottom are the
     * gaps kept from the parent's right/bottom edge.
     */
    @NonNull
    private final Rect rect = new Rect();
    /**
     * True from ACTION_DOWN until UP/CANCEL. While set, animatePosition updates bounds but does
     * not animate, so it cannot fight the finger.
     */
    private boolean isDragging;
    /**
     * Once set, it stays set until UP/CANCEL, so moving back inside the slop still moves the view.
     */
    private boolean exitTouchSlop;
    /**
     * Raw screen coordinates are used for the delta because the view moves under the finger, which
     * would skew view-local coordinates.
     */
    private float startRawX;
    private float startRawY;
    /**
     * The view's position in the parent at ACTION_DOWN, translation included; the raw delta is
     * added to this.
     */
    private float startX;
    private float startY;

    public FloatingListener(@NonNull View view, Configuration configuration) {

        this.view = view;
        // The view must already have a parent here, and it is read only once.
        this.parent = (View) view.getParent();
        this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();

        if (configuration == null) {
            this.hasLocalBar = false;
            this.hasRemoteBar = false;
        } else {

            this.hasLocalBar = true;
            this.hasRemoteBar = configuration.role() == Input.Role.HOST;
        }
    }

    public void stop() {

        // For a HorizontalScrollView the listener sits on its first child, matching start.
        // Translation is still reset on the outer view.
        final View actualView = view instanceof HorizontalScrollView ? ((HorizontalScrollView) view).getChildAt(0) : view;

        actualView.setOnTouchListener(null);
        view.animate().cancel();
        // Dragging changes translation through setX/setY, so zeroing it returns the view to its
        // layout position.
        view.setTranslationX(0);
        view.setTranslationY(0);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View doNotUse, MotionEvent event) {

        boolean consumed = false;

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:

                // Stops a running snap animation from overriding the position the drag is about to
                // set.
                view.animate().cancel();
                isDragging = true;

                startX = view.getX();
                startY = view.getY();

                startRawX = event.getRawX();
                startRawY = event.getRawY();

                // We have consumed, lying.. Needed to get move events
                consumed = true;
                break;

            case MotionEvent.ACTION_MOVE:

                float rawX = event.getRawX();
                float rawY = event.getRawY();

                float translationX = rawX - startRawX;
                float translationY = rawY - startRawY;
                // Uses the larger axis distance; a move of (5, -12) with a slop of 8 gives 12 >=
                // 8, so dragging starts.
                float touched = Math.max(Math.abs(translationX), Math.abs(translationY));

                if (exitTouchSlop || touched >= touchSlop) {

                    exitTouchSlop = true;

                    final int parentWidth = parent.getWidth();
                    final int parentHeight = parent.getHeight();
                    final int viewWidth = view.getWidth();
                    final int viewHeight = view.getHeight();

                    // Example: parent 1080 wide, view 300, left 16, right 24 keeps x within [16,
                    // 756].
                    view.setX(minMax(rect.left, startX + translationX, (parentWidth - viewWidth) - rect.right));
                    view.setY(minMax(rect.top, startY + translationY, (parentHeight - viewHeight) - rect.bottom));

                    consumed = true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                // On release the view stays where it was left and is not snapped anywhere.
                isDragging = false;
                exitTouchSlop = false;
                consumed = true;
                break;
        }

        return consumed;
    }

    public void start(@NonNull final Rect rect) {

        final View actualView = view instanceof HorizontalScrollView ? ((HorizontalScrollView) view).getChildAt(0) : view;

        actualView.setOnTouchListener(this);

        // A zero size means the parent is not laid out yet, so positioning goes to the view's
        // message queue instead of clamping against a zero-sized parent.
        final boolean finished = parent.getWidth() > 0 && parent.getHeight() > 0;

        if (finished) {

            setPosition(rect);

        } else {

            view.post(new Runnable() {

                @Override
                public void run() {

                    setPosition(rect);
                }
            });
        }
    }

    private void setPosition(@NonNull Rect rect) {

        // Copies the values, so the caller may reuse its Rect.
        this.rect.set(rect);

        fixPosition(false);
    }

    public void fixPosition(boolean animated) {

        final int viewWidth = view.getWidth();
        final int viewHeight = view.getHeight();
        final int parentWidth = parent.getWidth();
        final int parentHeight = parent.getHeight();

        // If the view is wider than the space left, maxX < minX and minMax returns minX.
        final int minX = rect.left;
        final int maxX = (parentWidth - viewWidth) - rect.right;
        final int minY = rect.top;
        final int maxY = (parentHeight - viewHeight) - rect.bottom;

        final float targetX = minMax(minX, view.getX(), maxX);
        final float targetY = minMax(minY, view.getY(), maxY);

        view.animate().cancel();

        if (animated) {

            view.animate().x(targetX).y(targetY);

        } else {

            view.setX(targetX);
            view.setY(targetY);
        }
    }

    /**
     * Same as start but does not reattach the listener, and moves with an animation.
     */
    public void restart(@NonNull final Rect rect) {

        final boolean finished = parent.getWidth() > 0 && parent.getHeight() > 0;

        if (finished) {

            animatePosition(rect);

        } else {

            view.post(new Runnable() {

                @Override
                public void run() {

                    animatePosition(rect);
                }
            });
        }
    }

    private void animatePosition(@NonNull Rect rect) {

        final int parentWidth = parent.getWidth();
        final int parentHeight = parent.getHeight();
        final int viewWidth = view.getWidth();
        final int viewHeight = view.getHeight();

        final float viewX = view.getX();
        final float viewY = view.getY();

        // Edge contact is measured against the old insets before rect is replaced. Example: old
        // top 50, y 50 gives topCenter; new top 150 moves the view to y 150. Left wins over right
        // and top over bottom.
        final boolean leftCenter = viewX <= this.rect.left;
        final boolean topCenter = viewY <= this.rect.top;
        final boolean rightCenter = viewX >= (parentWidth - viewWidth) - this.rect.right;
        final boolean bottomCenter = viewY >= (parentHeight - viewHeight) - this.rect.bottom;

        this.rect.set(rect);

        final int minX = this.rect.left;
        final int maxX = (parentWidth - viewWidth) - this.rect.right;
        final int minY = this.rect.top;
        final int maxY = (parentHeight - viewHeight) - this.rect.bottom;

        final float targetX = minMax(minX, leftCenter ? minX : rightCenter ? maxX : viewX, maxX);
        final float targetY = minMax(minY, topCenter ? minY : bottomCenter ? maxY : viewY, maxY);

        final boolean same = viewX == targetX && viewY == targetY;
        // While a drag is running the new bounds still apply to the next ACTION_MOVE, just without
        // an animation now.
        final boolean animate = !isDragging && !same;

        if (animate) {

            view.animate().cancel();
            view.animate()
                    .x(targetX)
                    .y(targetY)
                    .setInterpolator(new AccelerateDecelerateInterpolator());
        }
    }

    /**
     * Clamps value into [min, max]; when min > max the result is min.
     */
    private static float minMax(float min, float value, float max) {

        return Math.max(min, Math.min(value, max));
    }

    /**
     * Find a 'safe rect' depending on whether the navigation bar is visible, whether the status
     * bar is visible and whether the local/remote button bar are visible. This makes sure the
     * floating view will be always visible under all these conditions.
     *
     * @param listener           the floating listener holder, containing whether local/remote bars visible (if any)
     * @param rect               the rect to be computed
     * @param margin             the margin allowed outside the safe rect
     * @param helper             the ui helper to know whether it is necessary to check for safe margins
     * @param config             the config to retrieve inset values
     * @param videoPlayerBarView the play/pause bar
     * @param context            the context used to retrieve button Bar height
     */
    public static void getSafeRect(FloatingListener listener, @NonNull Rect rect, int margin, SystemUiHelper helper, SystemBarConfig config, VideoPlayerBar videoPlayerBarView, Context context) {

        // When the helper reports showing, system insets and bar heights are added; otherwise each
        // side is just the margin.
        final boolean ignoreInsets = helper.isShowing();
        final int buttonBarHeight = context.getResources().getDimensionPixelSize(R.dimen.universal_call_button_bar_height);

        rect.left = margin;
        rect.top = margin + (ignoreInsets ? config.getPixelInsetTop(false) + (listener.hasRemoteBar ? buttonBarHeight : 0) : 0);
        rect.right = margin + (ignoreInsets ? config.getPixelInsetRight() : 0);
        // Example: margin 16, bottom inset 48, bar height 64, local bar and player bar both
        // present gives 16 + 48 + 64 + 64 = 192.
        rect.bottom = margin + (ignoreInsets ? (config.getPixelInsetBottom() + (listener.hasLocalBar ? buttonBarHeight : 0) + (videoPlayerBarView.isShowing() ? buttonBarHeight : 0)) : 0);
    }
}
