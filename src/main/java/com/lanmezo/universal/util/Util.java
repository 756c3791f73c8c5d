/*
 * Static helpers for the SDK: platform version checks, clipboard access, null checks, recents
 * detection, app and SDK icon lookup, package metadata, log banners and reflective class lookup.
 * The lookups catch failures and return null, an empty string or 0 instead of throwing.
 */
package com.lanmezo.universal.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.util.FlipTable;
import com.lanmezo.universal.model.Feature;

public class Util {
    private static final String TAG = "Universal";

    /**
     * Determine whether the device run at least SDK 19.
     */
    public static boolean hasKitKat() {
        // Each has-method compares the running SDK level with a fixed version code.
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasMarshmallow() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasNougat() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean hasO() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Returns true on every path that does not throw.
     */
    public static boolean copyToClipboard(Context context, String text) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("extra", text);
        clipboardManager.setPrimaryClip(clipData);

        return true;
    }

    /**
     * Throws with the given name in the message, for example "name must not be null".
     */
    public static void checkNotNull(Object value, String name) {
        if(value == null)
            throw new NullPointerException(name + " must not be null");
    }

    public static boolean isLaunchedFromRecents(Activity activity) {
        Intent intent = activity.getIntent();
        // Tests the flag the system sets when an activity is relaunched from the recent apps list.
        return (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    @Nullable
    public static Drawable getApplicationDrawableIcon(@NonNull Context context) {
        final PackageManager pm = context.getPackageManager();
        final String packageName = context.getPackageName();
        try {
            return pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    @Nullable
    public static Drawable getUniversalDrawableIcon(@NonNull Context context) {
        // Prefers the SDK's own icon resource and falls back to the app icon when it is missing or
        // fails to load.
        try {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.universal_icon);
            if(drawable != null)
                return drawable;
        } catch (Exception ignored) { }
        return getApplicationDrawableIcon(context);
    }

    @Nullable
    public static Bitmap getApplicationBitmapIcon(@NonNull Context context) {
        Drawable drawable = getApplicationDrawableIcon(context);
        // Returns null when the icon is not a BitmapDrawable, for example a vector or adaptive
        // icon.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    @Nullable
    public static Bitmap getUniversalBitmapIcon(@NonNull Context context) {
        try {
            // decodeResource returns null for resources it cannot decode as bitmaps, which leads
            // to the app icon fallback.
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.universal_icon);
            if(bitmap != null)
                return bitmap;
        } catch (Exception ignored) { }
        Drawable drawable = getApplicationDrawableIcon(context);
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    public static String getApplicationVersionName(@NonNull Context context) {
        final String packageName = context.getPackageName();
        String version;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            version = info.versionName;
        } catch (Exception ex) {
            // Failures are logged and turned into an empty string, or 0 for the version code.
            version = "";
            Log.w("PackageManager", "Failed to get version name", ex);
        }
        return version;
    }

    public static int getApplicationVersionCode(@NonNull Context context) {
        final String packageName = context.getPackageName();
        int code;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            code = info.versionCode;
        } catch (Exception ex) {
            code = 0;
            Log.w("PackageManager", "Failed to get version code", ex);
        }
        return code;
    }

    @NonNull
    public static String getApplicationName(@NonNull Context context) {
        final String packageName = context.getPackageName();
        String name;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            CharSequence label = applicationInfo.loadLabel(packageManager);
            // Falls back to an empty string so the method keeps its non-null contract.
            name = label != null ? label.toString() : "";
        } catch (Exception ex) {
            name = "";
            Log.w("PackageManager", "Failed to get application label", ex);
        }
        return name;
    }

    /**
     * Logs the build details as a two-column table at info level, regardless of the Trace level.
     */
    public static void printVersion() {
        String AUTO_BANNER = "Universal";
        String API_VERSION = "3.11.0 (0)";
        String API_COPYRIGHT = " \u00a9 2017 LanmeZo ";
        String[] header = new String[2];
        String[][] rows = new String[5][2];
        header[0] = AUTO_BANNER;
        header[1] = API_COPYRIGHT;
        rows[0][0] = "Type";
        rows[0][1] = "release";
        rows[1][0] = "Version";
        rows[1][1] = API_VERSION;
        rows[2][0] = "Code";
        rows[2][1] = String.valueOf(3110000);
        rows[3][0] = "Date";
        rows[3][1] = "2018-08-20 08:18:45 UTC";
        rows[4][0] = "Git";
        rows[4][1] = "#0c4a208";
        Log.i(TAG, "\n" + FlipTable.of(header, rows));
    }

    public static void printFeatures(@NonNull Context context) {
        String[] header = new String[]{"Feature", "Value"};
        // One row per Feature constant and two columns, name and enabled state.
        int[] size = new int[]{Feature.values().length, header.length};
        String[][] rows = new String[size[0]][size[1]];
        Feature[] features = Feature.values();
        for (int i = 0; i < features.length; i++) {
            rows[i][0] = features[i].id();
            rows[i][1] = String.valueOf(features[i].isEnabled(context));
        }
        Log.d(TAG, "\n" + FlipTable.of(header, rows));
    }

    @Nullable
    public static Class<? extends Activity> extractActivityClassFromMetaData(@NonNull Context context, @NonNull String key) {
        final String packageName = context.getPackageName();
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle.containsKey(key)) {
                Class<?> classType = Util.findClassWithFallbacks(bundle.getString(key), packageName);
                if (classType != null && Activity.class.isAssignableFrom(classType))
                    return classType.asSubclass(Activity.class);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    @Nullable
    public static Class<?> findClassWithFallbacks(String name, String packageName) {
        Class<?> classType = null;
        try {
            classType = Class.forName(name);
        } catch (ClassNotFoundException ex) {
            try {
                classType = Class.forName(packageName + name);
            } catch (ClassNotFoundException ignored) {
                try {
                    classType = Class.forName(packageName + "." + name);
                } catch (ClassNotFoundException ignored2) {
                }
            }
        }
        return classType;
    }
}
