package com.lanmezo.universal.internal.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * Shows and hides the system bars of an activity and reports every change of their visibility,
 * whether it was asked here or made by the system (for example a swipe from the edge).
 * <p>
 * Levels: 0 dims the bars (low profile), 1 hides the status bar, 2 also hides the navigation bar
 * until the next touch (lean back), 3 hides both until the user swipes them back (immersive, KitKat).
 * Flag 2 makes the immersive level sticky.
 */
public class SystemUiHelper implements View.OnSystemUiVisibilityChangeListener {

    private static final int FLAG_IMMERSIVE_STICKY = 0x2;

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    @NonNull
    private final View decorView;
    @NonNull
    private final OnVisibilityChangeListener listener;
    private final int showFlags;
    private final int hideFlags;
    /**
     * The flag whose presence in the system UI visibility means the bars are hidden.
     */
    private final int testFlag;
    /**
     * Main looper, so the delayed hide always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True to match the showFlags set by the constructor. That first state is not reported to the
     * listener.
     */
    private boolean showing = true;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public SystemUiHelper(@NonNull Activity activity, int level, int flags, @NonNull OnVisibilityChangeListener listener) {
        this.decorView = activity.getWindow().getDecorView();
        this.listener = listener;
        switch (level) {
            case 0:
                showFlags = 0;
                // In levels 0 and 1 the one flag set is also the one tested.
                hideFlags = testFlag = View.SYSTEM_UI_FLAG_LOW_PROFILE;
                break;
            case 1:
                showFlags = 0;
                hideFlags = testFlag = View.SYSTEM_UI_FLAG_FULLSCREEN;
                break;
            case 2:
                showFlags = 0;
                hideFlags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                // The system clears the navigation flag when lean back ends on a touch, so its
                // absence means the bars are back.
                testFlag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                break;
            default:
                // The layout flags stay set in both states so that the content does not move when
                // the bars come and go.
                showFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                // With the sticky flag, bars swiped in are transient and hide again by themselves.
                hideFlags = showFlags
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | ((flags & FLAG_IMMERSIVE_STICKY) != 0 ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_IMMERSIVE);
                testFlag = View.SYSTEM_UI_FLAG_FULLSCREEN;
                break;
        }
        // Registered first, so changes the system makes later, such as a swipe, reach setShowing.
        decorView.setOnSystemUiVisibilityChangeListener(this);
        decorView.setSystemUiVisibility(showFlags);
    }

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        // Cancels a pending delayHide, which would otherwise hide the bars right after this show.
        removeQueuedRunnables();
        decorView.setSystemUiVisibility(showFlags);
        setShowing(true);
    }

    public void hide() {
        removeQueuedRunnables();
        decorView.setSystemUiVisibility(hideFlags);
        setShowing(false);
    }

    /**
     * Hides the bars after the given delay, replacing any hide already queued.
     */
    public void delayHide(long delayMillis) {
        removeQueuedRunnables();
        // Each call restarts the wait. delayHide(3000) hides 3 s after the last call.
        handler.postDelayed(hideRunnable, delayMillis);
    }

    public void removeQueuedRunnables() {
        handler.removeCallbacks(hideRunnable);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Requested changes also end here. setShowing drops repeats, so the listener hears each
        // change once.
        setShowing((visibility & testFlag) == 0);
    }

    private void setShowing(boolean showing) {
        if (this.showing != showing) {
            this.showing = showing;
            listener.onVisibilityChange(showing);
        }
    }
}
