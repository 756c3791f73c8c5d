/*
 * Maps a fixed set of Android permission names to enum constants, and for each one either looks up
 * a readable description from the package manager or checks whether the running process holds it.
 * Both pass the stored permission string to the platform through the caller's Context.
 */
package net.midanex.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.support.annotation.NonNull;

/**
 * Available Android permissions required for certain operations
 */
public enum Permission {
    INTERNET("android.permission.INTERNET"),
    CAMERA("android.permission.CAMERA"),
    RECORD_AUDIO("android.permission.RECORD_AUDIO"),
    MODIFY_AUDIO_SETTINGS("android.permission.MODIFY_AUDIO_SETTINGS"),
    BLUETOOTH("android.permission.BLUETOOTH"),
    READ_PHONE_STATE("android.permission.READ_PHONE_STATE");

    @NonNull
    private final String value;
    Permission(@NonNull String value) {
        this.value = value;
    }

    @NonNull
    public String value() {
        return value;
    }

    /**
     * Returns a human readable description of this permission.
     */
    @NonNull
    public String description(@NonNull Context context) {
        // Starts from the raw permission name, which is returned when the platform reports the
        // name as unknown or gives no description.
        String desc = value;
        try {
            CharSequence cs = context.getPackageManager().getPermissionInfo(value, PackageManager.GET_META_DATA).loadDescription(context.getPackageManager());
            if (cs != null)
                desc = cs.toString();
        }
        catch (PackageManager.NameNotFoundException ignored) {}
        return desc;
    }

    /**
     * Determines whether this permission has been granted
     * by the app's associated package.
     */
    public boolean isGranted(@NonNull Context context) {
        // Checks against this process's own pid and uid, so the result describes the calling app.
        return context.checkPermission(value, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
