/*
 * This task reads a stored Media on a background thread: the whole image is turned into a Base64
 * string and the .meta file is parsed into Metadata. The outcome is then reported on the main
 * thread to the UploaderService that started the task. The result is null on any read or JSON
 * error, and in that case the pair is deleted from disk before returning. The service is held
 * weakly, so the task does not keep it alive, and a service that is gone when the task finishes
 * gets no callback.
 */
package com.lanmezo.universal.media;

import android.os.AsyncTask;
import android.util.Base64;

import com.google.gson.JsonParseException;
import com.lanmezo.universal.internal.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

/**
 * This task tries to read files related to the provided {@link Media} POJO.
 * With success, it is returning a POJO containing the metadata and the Base64 representation of the image.
 */
class ParseMediaTask extends AsyncTask<Void, Void, ParseMediaTask.Result> {

    /**
     * This holds the parsed metadata together with the encoded image, and is built only when both
     * reads succeeded.
     */
    static class Result {
        final Metadata metadata;
        final String base64;

        Result(final Metadata metadata, final String base64) {
            this.metadata = metadata;
            this.base64 = base64;
        }
    }

    private final WeakReference<UploaderService> service;
    private final Media media;

    ParseMediaTask(final UploaderService service,
                   final Media media) {
        this.service = new WeakReference<>(service);
        this.media = media;
    }

    private static byte[] readFileAsByteArray(final File file) throws IOException {
        ByteArrayOutputStream output = null;
        InputStream input = null;
        try {
            // The file is read in 4 KB chunks until read returns -1, and the whole image is held
            // in memory.
            byte[] buffer = new byte[4096];
            int n;
            output = new ByteArrayOutputStream();
            input = new FileInputStream(file);
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
        } finally {
            Util.silentlyClose(output);
            Util.silentlyClose(input);
        }
        // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read after the
        // finally block.
        return output.toByteArray();
    }


    private static String readFileAsBufferedString(final File file) throws IOException {
        InputStream is = null;
        try {
            StringBuilder builder = new StringBuilder();
            is = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so the joined text loses its line breaks.
                builder.append(line);
            }
            is.close();
            return builder.toString();
        } finally {
            Util.silentlyClose(is);
        }
    }

    private static String readFileAsString(final File f) throws IOException {
        // The buffer is sized from the file's current length, and the bytes are decoded with the
        // platform default charset, which is UTF-8 on Android.
        byte[] bytes = new byte[(int) f.length()];
        InputStream is = null;
        try {
            is = new FileInputStream(f);
            //noinspection ResultOfMethodCallIgnored
            is.read(bytes);
        } finally {
            Util.silentlyClose(is);
        }
        return new String(bytes);
    }

    @Override
    protected Result doInBackground(final Void... params) {
        final byte[] bytes;
        final Metadata metadata;
        try {
            bytes = readFileAsByteArray(media.image());
            // The image is read first; if that read throws, the metadata file is never opened.
            metadata = Metadata.fromJson(readFileAsString(media.metadata()));
        } catch (IOException | JsonParseException e) {
            // Both files are removed so that the same unreadable pair is not picked up again; the
            // result of the delete is ignored.
            media.delete();
            return null;
        }
        // Base64.DEFAULT wraps the output with line breaks, so the string is multi-line.
        String base64 = Base64.encodeToString(bytes, 0, bytes.length, Base64.DEFAULT);
        return new Result(metadata, base64);
    }

    @Override
    protected void onPostExecute(final Result result) {
        super.onPostExecute(result);
        final UploaderService uploaderService = service.get();
        if (uploaderService != null) {
            if (result == null) {
                // When this runs, the Media's files have already been deleted by doInBackground.
                uploaderService.onParseFail(media);
            } else {
                uploaderService.onParseSuccess(media, result);
            }
        }
    }

    @Override
    protected void onCancelled(final Result result) {
        super.onCancelled(result);
        final UploaderService uploaderService = service.get();
        if (uploaderService != null) {
            // This callback runs instead of onPostExecute when the task was cancelled, and result
            // is whatever doInBackground returned, possibly null.
            uploaderService.onParseCancel(media, result);
        }
    }
}
