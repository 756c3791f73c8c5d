package com.lanmezo.universal.internal.view;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;

/**
 * Sizes of the system bars that a translucent window draws under, read once for the activity's
 * current orientation. An inset is 0 when its bar is not translucent.
 */
public class SystemBarConfig {

    private final int statusBarHeight;
    private final int actionBarHeight;
    private final int navigationBarWidth;
    private final int navigationBarHeight;

    public SystemBarConfig(@NonNull Activity activity, boolean translucentStatusBar, boolean translucentNavBar) {
        final Resources res = activity.getResources();
        // getIdentifier gives 0 when the platform has no such dimen, and then the top inset stays
        // 0.
        final int statusBarId = res.getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = translucentStatusBar && statusBarId != 0 ? res.getDimensionPixelSize(statusBarId) : 0;

        final TypedValue tv = new TypedValue();
        // The action bar height is read whatever the translucency. It is 0 when the theme defines
        // no action bar size.
        actionBarHeight = activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)
                ? TypedValue.complexToDimensionPixelSize(tv.data, res.getDisplayMetrics()) : 0;

        int navWidth = 0;
        int navHeight = 0;
        // getRealMetrics exists only from API 17, so before that both navigation insets stay 0.
        if (translucentNavBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The navigation bar takes what the window lacks from the whole display: at the bottom
            // in portrait and on tablets, on the right of a phone in landscape.
            final Display display = activity.getWindowManager().getDefaultDisplay();
            final DisplayMetrics real = new DisplayMetrics();
            final DisplayMetrics usable = new DisplayMetrics();
            display.getRealMetrics(real);
            display.getMetrics(usable);
            // For example, a 1080x1920 display with 1080x1794 usable in portrait gives width 0 and
            // height 126.
            navWidth = real.widthPixels - usable.widthPixels;
            navHeight = real.heightPixels - usable.heightPixels;
        }
        // A negative difference is clamped to 0.
        navigationBarWidth = Math.max(0, navWidth);
        navigationBarHeight = Math.max(0, navHeight);
    }

    public int getPixelInsetTop(boolean withActionBar) {
        return statusBarHeight + (withActionBar ? actionBarHeight : 0);
    }

    public int getPixelInsetRight() {
        return navigationBarWidth;
    }

    public int getPixelInsetBottom() {
        return navigationBarHeight;
    }
}
