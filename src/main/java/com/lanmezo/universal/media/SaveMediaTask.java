/*
 * This task writes a bitmap and its Metadata into the folder chosen by the metadata's storage: the
 * image first, then the JSON. Once both files exist, it posts a MediaSavedEvent on the Rtcc bus.
 * If either write fails, the task returns null and nothing is posted; an image written before a
 * failed metadata write stays on disk.
 */
package com.lanmezo.universal.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.util.Trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import net.midanex.sdk.Rtcc;

/**
 * This task has to be instantiated and executed in order to save the selected bitmap
 * and its metadata to a storage directory.
 */
public class SaveMediaTask extends AsyncTask<Void, Void, Media> {

    /**
     * The Context is held strongly for the task's lifetime, and the annotation silences the lint
     * warning about that; an application context keeps an Activity from being retained.
     */
    @SuppressLint("StaticFieldLeak")
    @NonNull
    private final Context context;
    @NonNull
    protected final Bitmap bitmap;
    @NonNull
    protected final Metadata metadata;

    public SaveMediaTask(@NonNull final Context context, @NonNull final Bitmap bitmap, @NonNull final Metadata metadata) {
        this.context = context;
        this.bitmap = bitmap;
        this.metadata = metadata;
    }


    @Override
    protected Media doInBackground(final Void... params) {
        File file = null;
        File json;
        // The metadata is written only after the image succeeded, so a returned Media never refers
        // to an image that failed to write.
        file = writeBitmap();
        if (file != null) {
            json = writeMetadata();
            if (json != null) {
                return new Media(file, json);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Media result) {
        super.onPostExecute(result);
        if (result != null) {
            // onPostExecute runs on the main thread, so the event is posted from there, carrying
            // the same Metadata instance that was written.
            Rtcc.instance().bus().post(new MediaSavedEvent(result, metadata));
        }
    }

    @Nullable
    private File writeBitmap() {
        final File file = MediaStorage.newImageFile(context, metadata);
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            MediaStorage.compress(bitmap, metadata, stream);
        } catch (Exception ex) {
            Trace.e(ex);
            return null;
        } finally {
            Util.silentlyClose(stream);
        }
        return file;
    }

    @Nullable
    private File writeMetadata() {
        final File file = MediaStorage.newMetadataFile(context, metadata);
        OutputStreamWriter writer = null;
        try {
            // The writer uses the platform default charset, the same one readFileAsString in
            // ParseMediaTask uses for decoding.
            writer = new OutputStreamWriter(new FileOutputStream(file));
            writer.write(metadata.toJson());
            // Closing inside the try flushes the JSON, so a flush error is caught and makes the
            // method return null; the later close in finally then has no effect.
            writer.close();
        } catch (Exception ex) {
            Trace.e(ex);
            return null;
        } finally {
            Util.silentlyClose(writer);
        }
        return file;
    }
}
