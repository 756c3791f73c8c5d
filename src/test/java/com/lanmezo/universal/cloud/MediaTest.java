package com.lanmezo.universal.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.google.gson.JsonObject;
import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.api.ApiGenerator;
import com.lanmezo.universal.internal.service.UniversalService;
import com.lanmezo.universal.media.Media;
import com.lanmezo.universal.media.MediaSavedEvent;
import com.lanmezo.universal.media.MediaUploadEvent;
import com.lanmezo.universal.media.Metadata;
import com.lanmezo.universal.media.SaveMediaTask;
import com.lanmezo.universal.media.UploaderService;
import com.lanmezo.universal.model.Configuration;

import net.midanex.sdk.Call;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.CloudServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Pictures saved during a call, then Universal.media() and UploaderService. */
public class MediaTest extends CloudTestCase {

    @Test
    public void savedPicturesAreListedViewedSharedDeletedAndUploaded() throws Exception {
        // Run first so that an activity matching the view and share intents below exists on the
        // device.
        installGallery();
        final List<Media> saved = savePicturesInACall(2);
        final Media kept = saved.get(0), dropped = saved.get(1);
        // Compared as sets, so only which media wait for upload is checked, not their order.
        assertEquals(new HashSet<>(saved), new HashSet<>(Universal.media().uploads()));

        // The gallery opens the picture through the SDK's file provider.
        final Intent view = Universal.media().view(kept);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The MIME type comes from the provider behind the URI; read then checks that the provider
        // serves a file as long as the media.
        assertEquals("image/png", app.getContentResolver().getType(view.getData()));
        assertEquals(kept.lengthInBytes(), read(view.getData()));
        // The test expects the stream URIs in the order the media were passed, so index 1 is the
        // dropped picture.
        final ArrayList<Uri> shared = Universal.media().share(kept, dropped).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(dropped.lengthInBytes(), read(shared.get(1)));

        // Once the file is deleted, uploads() lists only the kept picture, so triggerUpload sends
        // exactly one.
        assertTrue(dropped.delete());
        assertEquals(Collections.singletonList(kept), Universal.media().uploads());

        Universal.media().triggerUpload();
        until(() -> uploadStatuses().contains(MediaUploadEvent.Status.SUCCESS));
        // until stops at SUCCESS, so this checks that UPLOADING is the only status before it, with
        // no RESCHEDULED in between.
        assertEquals(Arrays.asList(MediaUploadEvent.Status.UPLOADING, MediaUploadEvent.Status.SUCCESS), uploadStatuses());
        // Index 0 is the only stored upload, because one picture remained.
        final JsonObject upload = cloud.stored("uploadPictures").get(0);
        assertEquals(kept.lengthInBytes(), upload.get("bytes").getAsLong());
        assertEquals("alice", upload.get("login").getAsString());
        assertEquals("agent2Ag", upload.get("reference").getAsString());
        assertEquals("camera", upload.get("origin").getAsString());
        assertTrue(Universal.media().uploads().isEmpty());
        until(() -> notification(R.string.universal_media_uploader_notification_succeeded_title) != null);
    }

    /** An upload that fails waits for the failure notification's retry, which starts the service again. */
    @Test
    public void anUploadThatFailsIsRescheduledAndRetried() throws Exception {
        final Media media = savePicturesInACall(1).get(0);
        // The server can't be reached for a while: nothing listens where the SDK is pointed.
        final CloudServer gone = CloudServer.start();
        final String unreachable = gone.url();
        gone.close();
        // Set only after savePicturesInACall, so registration and the call still reached the live
        // cloud.
        System.setProperty(ApiGenerator.BASE_URL_PROPERTY, unreachable);

        Universal.media().triggerUpload();
        // A failed upload ends as RESCHEDULED rather than as a failure: the picture stays in
        // uploads() and failures() stays empty.
        until(() -> uploadStatuses().contains(MediaUploadEvent.Status.RESCHEDULED));
        assertEquals(Collections.singletonList(media), Universal.media().uploads());
        assertTrue(Universal.media().failures().isEmpty());
        until(() -> notification(R.string.universal_media_uploader_notification_failed_title) != null);

        // Back online, the user taps the notification to retry: the waiting picture is uploaded.
        System.setProperty(ApiGenerator.BASE_URL_PROPERTY, cloud.url());
        // The content intent starts the service again; until's runStartedServices creates it and
        // hands it the start command, now against the live cloud.
        notification(R.string.universal_media_uploader_notification_failed_title).contentIntent.send();
        until(() -> uploadStatuses().contains(MediaUploadEvent.Status.SUCCESS));
        assertEquals(media.lengthInBytes(), cloud.stored("uploadPictures").get(0).get("bytes").getAsLong());
        assertTrue(Universal.media().uploads().isEmpty());
    }

    /** The registered agent calls a colleague and saves pictures of the call as the call screen does. */
    private List<Media> savePicturesInACall(int count) throws Exception {
        // The call must be active because Metadata.create takes the Call.
        registerAgent("reg-alice", "4321");
        final Call call = callAgent("bob");
        // The service's configuration supplies the case id, usecase and savePicture setting for
        // the metadata.
        final Configuration c = UniversalService.getConfiguration();
        final Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        for (int i = 1; i <= count; i++) {
            new SaveMediaTask(app, picture, Metadata.create(call, c, c.caseId(), Metadata.Origin.CAMERA, c.usecase(),
                    c.savePicture(), 48.85, 2.35)).execute();
            // Copied into an effectively final local for the lambda; waiting for the i-th event
            // keeps the saves one after another.
            final int saved = i;
            until(() -> events.of(MediaSavedEvent.class).size() == saved);
            // Pictures are named after the millisecond they were taken in.
            Thread.sleep(2);
        }
        // The call is ended and the SDK idle before the tests use Universal.media().
        Universal.stop();
        until(() -> Universal.status() == Universal.Status.IDLE);
        final List<Media> media = new ArrayList<>();
        // Taken in posting order, so index 0 is the first picture saved.
        for (MediaSavedEvent event : events.of(MediaSavedEvent.class)) media.add(event.media());
        return media;
    }

    /** A gallery app on the device, which views and takes shared pictures. */
    private void installGallery() throws Exception {
        final ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.GalleryActivity");
        final ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(gallery);
        // Matches any content: URI, which is the scheme of the URIs the provider serves.
        final IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("content");
        packages.addIntentFilterForActivity(gallery, view);
        // Lets a send of several images resolve to the gallery.
        final IntentFilter share = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        share.addCategory(Intent.CATEGORY_DEFAULT);
        share.addDataType("image/*");
        packages.addIntentFilterForActivity(gallery, share);
    }

    /** The size of the file the provider serves for the URI. */
    private long read(Uri uri) {
        // Only the SIZE column is queried; try-with-resources closes the cursor, and the assertion
        // fails the test if the provider returns no row.
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getLong(0);
        }
    }

    /**
     * Rebuilt from the recorded events on each call, so until conditions see statuses posted since
     * the last poll.
     */
    private List<MediaUploadEvent.Status> uploadStatuses() {
        final List<MediaUploadEvent.Status> statuses = new ArrayList<>();
        for (MediaUploadEvent event : events.of(MediaUploadEvent.class)) statuses.add(event.status());
        return statuses;
    }

    /**
     * Returns the first posted notification whose title equals the string, null when none; a
     * missing title becomes "null" and never matches.
     */
    private Notification notification(int title) {
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (app.getString(title).equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return notification;
            }
        }
        return null;
    }
}
