package com.lanmezo.universal.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

/**
 * Shares the SDK's files (pictures, camera captures) with other apps through content URIs. Its
 * manifest entry declares the authority "&lt;applicationId&gt;.universal.fileprovider".
 */
public class UniversalFileProvider extends FileProvider {

    /**
     * Must match the authority declared in the manifest, or URIs built with getAuthority resolve
     * to no provider.
     */
    private static final String AUTHORITY_SUFFIX = ".universal.fileprovider";

    /**
     * Write as well as read: the receiving app, such as the camera, writes its capture into the
     * URI.
     */
    private static final int FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    @NonNull
    public static String getAuthority(@NonNull Context context) {
        // With package "com.example.app", gives "com.example.app.universal.fileprovider".
        return context.getPackageName() + AUTHORITY_SUFFIX;
    }

    /**
     * Grants the URI to every activity that can handle the intent; intent flags alone do not reach
     * a URI passed in an extra (e.g. the camera's EXTRA_OUTPUT) on older platforms.
     */
    public static void grantReadWritePermission(@NonNull Context context, @NonNull Intent intent, @NonNull Uri uri) {
        // MATCH_DEFAULT_ONLY lists only the activities that can take this intent when it is
        // started implicitly.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            context.grantUriPermission(info.activityInfo.packageName, uri, FLAGS);
        }
    }

    public static void revokeReadWritePermission(@NonNull Context context, @NonNull Uri uri) {
        // Withdraws both permissions from every package granted them for this URI; call it once
        // the other app is done.
        context.revokeUriPermission(uri, FLAGS);
    }
}
