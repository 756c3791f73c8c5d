package com.lanmezo.universal.media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.content.FileProvider;

import com.lanmezo.universal.internal.UniversalFileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is providing access to the medias
 * saved by the library to export pictures chosen/taken by the user.
 */
public class UniversalMedia {

    @NonNull
    private final Context context;

    public UniversalMedia(@NonNull final Context context) {
        // Holds the application context so keeping this object does not retain an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Triggers an UploaderService execution
     * if there are medias waiting to be uploaded.
     * No constraints are checked like network availability or else.
     */
    @UiThread
    public void triggerUpload() {
        // Runs the directory check on a background thread, because it creates directories and
        // lists files.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (MediaStorage.hasUploadMedia(context)) {
                    UploaderService.start(context);
                }
            }
        });
    }

    /**
     * @return list of the local non uploadable medias stored on the file system.
     */
    @NonNull
    public List<Media> locals() {
        return MediaStorage.listMedia(MediaStorage.getLocalDirectory(context));
    }

    /**
     * @return list of the uploadable medias stored on the file system.
     */
    @NonNull
    public List<Media> uploads() {
        return MediaStorage.listMedia(MediaStorage.getUploadDirectory(context));
    }

    /**
     * @return list of the medias whose upload failed, stored on the file system.
     */
    @NonNull
    public List<Media> failures() {
        return MediaStorage.listMedia(MediaStorage.getFailureDirectory(context));
    }

    /**
     * Allows providing an android intent to display the provided media.
     *
     * @param media the media to display
     * @return an intent or null
     */
    @Nullable
    public Intent view(@NonNull final Media media) {
        Intent shareIntent = null;
        final File file = media.image();
        // A missing image returns null instead of a URI that points at nothing.
        if (file.exists()) {
            final String authority = UniversalFileProvider.getAuthority(context);
            final Uri contentUri = FileProvider.getUriForFile(context, authority, file);
            final Intent intent = new Intent(Intent.ACTION_VIEW, contentUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            UniversalFileProvider.grantReadWritePermission(context, intent, contentUri);
            // If no activity can handle the intent, null is returned and no permission is granted.
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (!resInfoList.isEmpty()) {
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    // Grants each matching package access explicitly, since the intent flags alone
                    // reach only the activity that finally handles it.
                    context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                shareIntent = intent;
            }
        }
        return shareIntent;
    }

    /**
     * Allows providing an android intent to share
     * the provided list of medias.
     *
     * @param medias the medias to share
     * @return a share intent or null
     */
    @Nullable
    public Intent share(@NonNull final Media... medias) {
        final String authority = UniversalFileProvider.getAuthority(context);
        final ArrayList<Uri> files = new ArrayList<>(medias.length);
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        // NEW_TASK allows starting the intent from the application context held here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        for (Media media : medias) {
            // Images are not checked for existence here, unlike view.
            final Uri contentUri = FileProvider.getUriForFile(context, authority, media.image());
            UniversalFileProvider.grantReadWritePermission(context, intent, contentUri);
            files.add(contentUri);
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfoList.isEmpty()) {
            // Returns null when no app can receive the share, so callers must check before
            // starting it.
            intent = null;
        } else {
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                for (Uri file : files) {
                    context.grantUriPermission(packageName, file, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
        }
        return intent;
    }

    /**
     * Allows to remove all medias stored on the file system.
     */
    public void invalidate() {
        // Runs on a plain new thread, so it returns before deletion completes and gives no result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaStorage.deleteRecursively(MediaStorage.getRootDirectory(context));
            }
        }).start();
    }
}
