/*
 * The library's storage layout lives under the app's internal files directory: a root folder with
 * uploads, locals and failures subfolders. Metadata chooses both the folder (CLOUD goes to
 * uploads, anything else to locals) and the file names. The image and the metadata file share the
 * timestamp as their base name, for example 1500.jpg and 1500.meta. listMedia reverses this
 * pairing by scanning a folder for images and deriving each metadata name from the image name.
 * Every directory getter creates its folder on each call.
 */
package com.lanmezo.universal.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * This internal class provides a few
 * methods to support the logic of media files and directories.
 */
final class MediaStorage {

    /**
     * The constructor throws, so the class cannot be instantiated even through reflection.
     */
    private MediaStorage() {
        throw new AssertionError();
    }

    @NonNull
    @WorkerThread
    private static File getDirectory(@NonNull final Context context, @NonNull final String directory) {
        final File dir = new File(context.getFilesDir(), directory);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    @NonNull
    @WorkerThread
    static File getRootDirectory(@NonNull final Context context) {
        return getDirectory(context, ROOT_DIR);
    }

    @NonNull
    @WorkerThread
    static File getUploadDirectory(@NonNull final Context context) {
        return getDirectory(context, MediaStorage.UPLOAD_DIR);
    }

    @NonNull
    @WorkerThread
    static File getLocalDirectory(@NonNull final Context context) {
        return getDirectory(context, MediaStorage.LOCAL_DIR);
    }

    @NonNull
    @WorkerThread
    static File getFailureDirectory(@NonNull final Context context) {
        return getDirectory(context, FAILURE_DIR);
    }


    @NonNull
    @WorkerThread
    private static File getStorageDirectory(@NonNull final Context context, @NonNull final Metadata metadata) {
        // storage() never returns null, so only CLOUD reaches the upload folder and every other
        // value falls back to the local folder.
        switch (metadata.storage()) {
            case CLOUD:
                return MediaStorage.getUploadDirectory(context);
            default:
                return MediaStorage.getLocalDirectory(context);
        }
    }

    @NonNull
    @WorkerThread
    static File newImageFile(@NonNull final Context context,
                             @NonNull final Metadata metadata) {
        File parent = getStorageDirectory(context, metadata);
        // Two Metadata objects with the same millisecond timestamp and the same storage produce
        // the same path, and the later save overwrites the earlier one.
        String timestamp = String.valueOf(metadata.timestamp);
        String filename;
        switch (metadata.extension()) {
            case JPG:
                filename = timestamp + MediaStorage.FILE_EXTENSION_IMAGE_JPG;
                break;
            // Any extension other than JPG gets the .png suffix, matching compress, which writes
            // PNG for the same cases, so the suffix agrees with the encoded format.
            default:
                filename = timestamp + MediaStorage.FILE_EXTENSION_IMAGE_PNG;

        }
        return new File(parent, filename);
    }

    @NonNull
    @WorkerThread
    static File newMetadataFile(@NonNull final Context context,
                                @NonNull final Metadata metadata) {
        // This must use the same directory and timestamp as newImageFile so that
        // getMetaFilenameFromImage can find the file again from the image name.
        return new File(getStorageDirectory(context, metadata), metadata.timestamp + MediaStorage.FILE_EXTENSION_METADATA);
    }

    @WorkerThread
    static boolean deleteRecursively(@NonNull final File file) {
        boolean success = true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // The loop stops at the first child that cannot be removed and then skips deleting
            // this directory, because a non-empty directory cannot be deleted; the method returns
            // false in that case.
            for (File child : children) {
                final boolean deleted = deleteRecursively(child);
                if (!deleted) {
                    success = false;
                    break;
                }
            }
        }
        if (success) {
            success = file.delete();
        }
        return success;
    }

    @WorkerThread
    private static boolean hasMedia(@NonNull final File root) {
        // Only image files are counted, so a leftover .meta file without its image does not make a
        // folder report media.
        File[] media = root.listFiles(MediaStorage.FILTER_FILES_IMAGES);
        return media != null && media.length > 0;
    }

    @WorkerThread
    static boolean hasLocalMedia(@NonNull final Context context) {
        return hasMedia(MediaStorage.getLocalDirectory(context));
    }

    @WorkerThread
    static boolean hasUploadMedia(@NonNull final Context context) {
        return hasMedia(MediaStorage.getUploadDirectory(context));
    }

    @WorkerThread
    static boolean hasFailureMedia(@NonNull final Context context) {
        return hasMedia(MediaStorage.getFailureDirectory(context));
    }

    @NonNull
    static List<Media> listMedia(@NonNull final File root) {
        // The order of the result follows listFiles, which guarantees no ordering.
        final File[] files = root.listFiles(FILTER_FILES_IMAGES);
        final List<Media> medias;
        if (files != null && files.length != 0) {
            medias = new ArrayList<>(files.length);
            for (File file : files) {
                // The metadata file is paired without checking that it exists; a missing .meta
                // file only shows up later, when it is read.
                final File json = new File(root, getMetaFilenameFromImage(file));
                medias.add(new Media(file, json));
            }
        } else {
            // The returned list is immutable when no images were found, and a mutable ArrayList
            // otherwise.
            medias = Collections.emptyList();
        }
        return medias;
    }

    private static final char EXTENSION_SEPARATOR = '.';

    private static String getMetaFilenameFromImage(final File file) {
        final String filename = file.getName();
        final int index = filename.lastIndexOf(EXTENSION_SEPARATOR);
        // Only the last extension is replaced: 1500.jpg becomes 1500.meta and a.b.png becomes
        // a.b.meta. Because of index > 0, a name such as .png keeps its leading dot and becomes
        // .png.meta.
        return index > 0 ? filename.substring(0, index) + MediaStorage.FILE_EXTENSION_METADATA : filename + MediaStorage.FILE_EXTENSION_METADATA;
    }

    /**
     * All image files stored on disk are filtered with the following extensions.
     */
    private static final String FILE_EXTENSION_IMAGE_PNG = ".png";
    private static final String FILE_EXTENSION_IMAGE_JPG = ".jpg";
    private static final String FILE_EXTENSION_METADATA = ".meta";
    /**
     * This static filter accepts file names with the expected extensions {@link #FILE_EXTENSION_IMAGE_PNG} and {@link #FILE_EXTENSION_IMAGE_JPG}.
     */
    private static final FilenameFilter FILTER_FILES_IMAGES = new FilenameFilter() {
        @Override
        public boolean accept(final File dir,
                              final String name) {
            // Lowercasing with Locale.US lets 1500.JPG match whatever the device locale is.
            final String filename = name.toLowerCase(Locale.US);
            return filename.endsWith(FILE_EXTENSION_IMAGE_PNG) || filename.endsWith(FILE_EXTENSION_IMAGE_JPG);
        }
    };

    /**
     * This directory path contains saved images to be uploaded.
     */
    private static final String UPLOAD_DIR = "universal/pictures/uploads/";
    private static final String LOCAL_DIR = "universal/pictures/locals/";
    private static final String ROOT_DIR = "universal/pictures/";
    /**
     * All three subfolders sit under ROOT_DIR, so deleting the root directory removes uploads,
     * locals and failures together.
     */
    private static final String FAILURE_DIR = "universal/pictures/failures/";


    static void compress(@NonNull final Bitmap bitmap,
                         @NonNull final Metadata metadata,
                         @NonNull final FileOutputStream stream) {
        final Bitmap.CompressFormat format;
        // This uses the same extension switch as newImageFile, so the bytes written match the file
        // suffix.
        switch (metadata.extension()) {
            case JPG:
                format = Bitmap.CompressFormat.JPEG;
                break;
            default:
                format = Bitmap.CompressFormat.PNG;
        }
        // The quality is set to the maximum; PNG is lossless and ignores the quality value.
        bitmap.compress(format, 100, stream);
    }

}
