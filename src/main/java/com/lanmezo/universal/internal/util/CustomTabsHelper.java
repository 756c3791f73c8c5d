/*
 * Picks the installed browser that should host a Custom Tab by asking the PackageManager twice:
 * first for every activity that handles a plain web view intent, then, per browser, whether it
 * also exposes the Custom Tabs connection service. The system default browser wins when it
 * qualifies; otherwise the first qualifying browser in query order is kept.
 */
package com.lanmezo.universal.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Finds a browser able to show Custom Tabs.
 */
public final class CustomTabsHelper {

    private static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    private CustomTabsHelper() {
    }

    /**
     * @return the package of the default browser when it supports Custom Tabs, else of the first
     * browser that does, or null when none does
     */
    @Nullable
    public static String getPackageNameToUse(@NonNull Context context) {
        final PackageManager pm = context.getPackageManager();
        // The URL is never opened; it only gives the intent a web scheme so that browsers resolve
        // it.
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        final ResolveInfo defaultInfo = pm.resolveActivity(browserIntent, 0);
        // Null when nothing resolves, in which case the equals test below never matches and the
        // first qualifying browser is returned.
        final String defaultPackage = defaultInfo != null && defaultInfo.activityInfo != null ? defaultInfo.activityInfo.packageName : null;

        String result = null;
        final List<ResolveInfo> browsers = pm.queryIntentActivities(browserIntent, 0);
        for (ResolveInfo info : browsers) {
            final String packageName = info.activityInfo.packageName;
            final Intent serviceIntent = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                // Example: browsers A, B and C are found, B and C support Custom Tabs and B is the
                // default, so the loop returns B as soon as it reaches B; with A as the default, C
                // is never preferred and B is returned after the loop.
                if (packageName.equals(defaultPackage)) {
                    return packageName;
                }
                if (result == null) {
                    result = packageName;
                }
            }
        }
        return result;
    }
}
