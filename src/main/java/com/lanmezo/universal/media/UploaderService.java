/*
 * Foreground service that uploads queued media one item at a time. onCreate copies the current
 * upload list into pendingMedia and posts bootstrap, which checks the network and starts the loop.
 * trigger takes the next item into media and starts a ParseMediaTask. A parse success hands the
 * metadata and base64 to UploaderClient, and the success, error, failure and parse-failure
 * handlers clear media and call trigger again. When the iterator runs out, trigger posts summary
 * notifications and stops the service. The Notification enum maps each notification kind to its
 * id, builder and cancel behaviour.
 */
package com.lanmezo.universal.media;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.event.UniversalStatusEvent;
import com.lanmezo.universal.internal.ui.UniversalNotification;
import com.lanmezo.universal.internal.ui.UniversalNotificationChannel;
import com.lanmezo.universal.internal.util.NotificationBuilderCompat;
import com.lanmezo.universal.internal.util.Ui;
import com.lanmezo.universal.internal.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.midanex.sdk.Event;
import net.midanex.sdk.Rtcc;

public class UploaderService extends Service {

    /**
     * The parse task in progress, kept so that interrupt can cancel it.
     */
    private ParseMediaTask parserTask;

    /**
     * A copy of the upload list taken when the service is created. Its order sets the upload order
     * and the "n/total" counter. During the run it is changed only through iterator.remove.
     */
    @NonNull
    private final List<Media> pendingMedia = new ArrayList<>();

    /**
     * Items uploaded in this run. Their count and total size go into the success summary.
     */
    @NonNull
    private final List<Media> succeededMedia = new ArrayList<>();

    /**
     * Items whose upload failed in a retryable way. Their count and total size go into the failure
     * summary, which offers a retry.
     */
    @NonNull
    private final List<Media> failedMedia = new ArrayList<>();

    /**
     * Iterator over pendingMedia. Any structural change to the list other than iterator.remove
     * would make the next hasNext or next call throw ConcurrentModificationException.
     */
    private Iterator<Media> iterator;
    /**
     * The item being processed, or null when idle. Callbacks compare against it by identity, so
     * results for an item that is no longer current, for example after interrupt, are ignored.
     */
    private Media media;
    /**
     * Set only by bootstrap after the network check and cleared by interrupt. While it is false,
     * trigger does nothing.
     */
    private boolean isRunning;

    /**
     * FLAG_UPDATE_CURRENT with the notification id as the request code gives each notification
     * kind its own PendingIntent. Tapping the notification starts this service again.
     */
    private static PendingIntent retryPendingIntent(@NonNull Context context, int id) {
        final Context c = context.getApplicationContext();
        return PendingIntent.getService(c, id, new Intent(c, UploaderService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void start(Context context) {
        final Intent intent = new Intent(context, UploaderService.class);
        // From Android O, a service started with startForegroundService must call startForeground
        // soon after, and onCreate does this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stop(@NonNull Context context) {
        context.stopService(new Intent(context, UploaderService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Universal.register(this);
        UniversalNotificationChannel.MEDIA_UPLOADER.create(this);
        final android.app.Notification notification = Notification.UPLOADING.builder(this).build();
        // startForeground comes before any other work so that the startForegroundService
        // requirement is met.
        startForeground(Notification.UPLOADING.id(), notification);
        // Clears notifications left by an earlier run before this run begins.
        Notification.NO_CONNECTIVITY.cancel(this);
        Notification.FAILED_UPLOADS.cancel(this);
        Notification.SUCCEEDED_UPLOADS.cancel(this);
        {
            // pendingMedia is a separate list, so uploads added to the source list later are not
            // part of this run.
            final List<Media> list = Universal.media().uploads();
            pendingMedia.addAll(list);
            iterator = pendingMedia.iterator();
        }
        // bootstrap is posted to the UI handler, so it runs after onCreate has returned.
        Universal.uiHandler().post(new Runnable() {
            @Override
            public void run() {
                bootstrap();
            }
        });
    }

    private void bootstrap() {
        // Without a network, the service posts the NO_CONNECTIVITY notification, whose tap
        // restarts the service, and stops itself.
        if (!Util.isNetworkAvailable(UploaderService.this)) {
            Notification.NO_CONNECTIVITY.notify(this, Notification.NO_CONNECTIVITY.builder(this).build());
            interrupt(true);
        } else {
            isRunning = true;
            trigger();
        }
    }

    @Event
    public void onUniversalStatusEvent(UniversalStatusEvent event) {
        // Only these three statuses stop the service; every other status is ignored.
        switch (event.status()) {
            case INITIALIZING:
            case CONNECTING:
            case ACTIVE:
                interrupt(true);
                return;
            default:
                // nothing
        }
    }

    /**
     * UPLOADING.cancel calls stopForeground(true). Setting media to null makes any later callback
     * fail its identity check.
     */
    private void interrupt(boolean stop) {
        Notification.UPLOADING.cancel(this);
        isRunning = false;
        media = null;
        if (parserTask != null) {
            parserTask.cancel(true);
            parserTask = null;
        }
        if (stop) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        Universal.unregister(this);
        // stop is false here because the service is already being destroyed.
        interrupt(false);
        super.onDestroy();
    }

    /**
     * trigger only proceeds when the service is running and idle, which keeps it to one item at a
     * time. On an empty queue, the first call goes straight to the summaries, which post nothing
     * while both lists are empty, and then stops the service.
     */
    private synchronized void trigger() {
        if (isRunning && media == null) {
            if (!iterator.hasNext()) {
                notifySucceededUploads();
                notifyFailedUploads();
                interrupt(true);
            } else {
                media = iterator.next();
                notifyPendingMedia(media);
                doParse();
            }
        }
    }

    private void doParse() {
        // The task is stored before it runs so that interrupt can cancel it.
        parserTask = new ParseMediaTask(this, media);
        //noinspection unchecked
        parserTask.execute();
    }

    void onParseSuccess(@NonNull Media media, @NonNull ParseMediaTask.Result result) {
        // The identity check drops results for an item that is no longer current.
        if (this.media == media) {
            // Delete task
            parserTask = null;
            // Update event
            Rtcc.instance().bus().post(new MediaUploadEvent(media, result.metadata, MediaUploadEvent.Status.UPLOADING));
            // Upload and manage status
            final UploaderClient.UploaderCallback callback = new UploaderClient.UploaderCallback(
                    this,
                    this.media,
                    result.metadata);
            final Upload.Request request = new Upload.Request(result.metadata, result.base64);
            UploaderClient.upload(request, callback);
        }
    }

    void onParseCancel(@NonNull Media media, @Nullable ParseMediaTask.Result result) {
        // Posts CANCELLED, with null metadata when there is no result. media is not cleared here
        // and trigger is not called.
        if (this.media == media) {
            // Delete task
            parserTask = null;
            // Update event
            Rtcc.instance().bus().post(new MediaUploadEvent(media,
                    result != null ? result.metadata : null,
                    MediaUploadEvent.Status.CANCELLED));
        }
    }

    void onParseFail(@NonNull final Media media) {
        // The corrupted item is removed from pendingMedia, so the counter's total shrinks. It is
        // not added to failedMedia.
        if (this.media == media) {
            notifyCorruptedMedia(media);
            // Delete media pending for the upload loop
            iterator.remove();
            // Delete task
            parserTask = null;
            // Reset media reference
            this.media = null;
            // Save media on the failures directory
            final Context context = getApplicationContext();
            // The file is moved on AsyncTask's serial executor. trigger moves on without waiting,
            // and the FAILURE event is posted after the move.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    media.moveTo(MediaStorage.getFailureDirectory(context));
                    // Update event
                    Rtcc.instance().bus().post(new MediaUploadEvent(media, null, MediaUploadEvent.Status.FAILURE));
                }
            });
            trigger();
        }
    }

    void onUploadSuccess(@NonNull Media media, Metadata metadata) {
        if (this.media == media) {
            // UploaderCallback has already deleted the file by the time this runs.
            succeededMedia.add(this.media);
            this.media = null;
            // Update event
            Rtcc.instance().bus().post(new MediaUploadEvent(media, metadata, MediaUploadEvent.Status.SUCCESS));
            trigger();
        }
    }

    void onUploadFailure(@NonNull Media media, Metadata metadata) {
        if (this.media == media) {
            // A failure is retryable: the file stays where it is, the event is RESCHEDULED, and
            // the item counts toward the FAILED_UPLOADS summary, whose tap restarts the service.
            failedMedia.add(this.media);
            this.media = null;
            // Update event
            Rtcc.instance().bus().post(new MediaUploadEvent(media, metadata, MediaUploadEvent.Status.RESCHEDULED));
            trigger();
        }
    }

    void onUploadError(@NonNull final Media media, final Metadata metadata) {
        if (this.media == media) {
            // An error is final: the file is moved to the failure directory and the item is not
            // counted in either summary.
            this.media = null;
            // Save media on the failures directory
            final Context context = getApplicationContext();
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    media.moveTo(MediaStorage.getFailureDirectory(context));
                    // Update event
                    Rtcc.instance().bus().post(new MediaUploadEvent(media, metadata, MediaUploadEvent.Status.FAILURE));
                }
            });
            trigger();
        }
    }

    @SuppressWarnings("deprecation")
    private void notifyPendingMedia(@NonNull Media media) {
        final File file = media.image();
        // 64dp converted to pixels. At a display density of 2.0 this gives 128, so the thumbnail
        // is 128×128.
        final int side = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics()));
        final Bitmap thumbnail = Ui.extractThumbnail(file, side, side);
        final String text = file.getName() + " \u2022 " + Util.bytes2size(file.length());
        final NotificationCompat.Builder builder = Notification.UPLOADING.builder(this)
                .setLargeIcon(thumbnail)
                .setContentText(text);
        // Shows the item's 1-based position. For example, the third of five items shows "3/5".
        NotificationBuilderCompat.setContentInfo(builder, (pendingMedia.indexOf(media) + 1) + "/" + pendingMedia.size());
        Notification.UPLOADING.notify(this, builder.build());
    }

    private void notifyCorruptedMedia(@NonNull Media media) {
        final android.app.Notification notification = Notification.CORRUPTED_UPLOAD.builder(this)
                .setContentText(media.image().getName())
                .build();
        // Tagged with the file name, so each corrupted file gets its own notification under the
        // shared id.
        Notification.CORRUPTED_UPLOAD.notify(UploaderService.this, media.image().getName(), notification);
    }

    @SuppressWarnings("deprecation")
    private void notifySucceededUploads() {
        if (!succeededMedia.isEmpty()) {
            final NotificationCompat.Builder builder = Notification.SUCCEEDED_UPLOADS.builder(this);
            // Shows the item count and their total size, separated by a bullet.
            NotificationBuilderCompat.setContentInfo(builder, succeededMedia.size() + " \u2022 " + Util.bytes2size(getTotalLength(succeededMedia)));
            Notification.SUCCEEDED_UPLOADS.notify(this, builder.build());
        }
    }

    @SuppressWarnings("deprecation")
    private void notifyFailedUploads() {
        if (!failedMedia.isEmpty()) {
            final NotificationCompat.Builder builder = Notification.FAILED_UPLOADS.builder(this);
            NotificationBuilderCompat.setContentInfo(builder, failedMedia.size() + " \u2022 " + Util.bytes2size(getTotalLength(failedMedia)));
            Notification.FAILED_UPLOADS.notify(this, builder.build());
        }
    }

    /**
     * Adds up the byte lengths of the items; an empty list gives 0.
     */
    private static long getTotalLength(@NonNull List<Media> mediaList) {
        long totalLength = 0;
        for (Media media : mediaList) {
            totalLength += media.lengthInBytes();
        }
        return totalLength;
    }

    /**
     * Each constant holds a resource id for one notification kind. The notify and cancel methods
     * act on that id, and some constants override them.
     */
    private enum Notification {

        UPLOADING(R.id.universal_media_uploader_uploading_notification_id) {

            // Cached in the enum constant, which exists once per process. Later services reuse
            // this builder, and notifyPendingMedia changes its icon and text on each item.
            private NotificationCompat.Builder builder;

            @SuppressWarnings("deprecation")
            @NonNull
            @Override
            public NotificationCompat.Builder builder(@NonNull final UploaderService service) {
                if (this.builder != null) {
                    return this.builder;
                } else {
                    this.builder = Notification.root(service)
                            .setCategory(android.app.Notification.CATEGORY_PROGRESS)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setContentTitle(service.getText(R.string.universal_media_uploader_notification_uploading_title))
                            .setProgress(0, 0, true)
                            .setSmallIcon(android.R.drawable.stat_sys_upload)
                            .setOngoing(true)
                            .setAutoCancel(false)
                            .setOnlyAlertOnce(true);
                    return this.builder;
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void cancel(final UploaderService service) {
                // The ongoing upload notification belongs to the foreground state, so removing it
                // means calling stopForeground(true) instead of cancelling by id.
                service.stopForeground(true);
            }
        },

        CORRUPTED_UPLOAD(R.id.universal_media_uploader_corrupted_notification_id) {

            @SuppressWarnings("deprecation")
            @NonNull
            @Override
            public NotificationCompat.Builder builder(@NonNull UploaderService service) {
                return Notification.root(service)
                        .setCategory(android.app.Notification.CATEGORY_ERROR)
                        .setContentTitle(service.getText(R.string.universal_media_uploader_notification_corrupted_title))
                        .setSmallIcon(R.drawable.universal_ic_warning_white_24dp);
            }

        },

        SUCCEEDED_UPLOADS(R.id.universal_media_uploader_success_notification_id) {

            @SuppressWarnings("deprecation")
            @NonNull
            @Override
            public NotificationCompat.Builder builder(@NonNull UploaderService service) {
                return Notification.root(service)
                        .setCategory(android.app.Notification.CATEGORY_STATUS)
                        .setSmallIcon(R.drawable.universal_ic_cloud_done_white_24dp)
                        .setContentTitle(service.getText(R.string.universal_media_uploader_notification_succeeded_title));
            }

            @Override
            public void notify(UploaderService service, android.app.Notification notification) {
                // A timestamp tag gives each summary its own notification instead of replacing the
                // previous one.
                super.notify(service, String.valueOf(System.currentTimeMillis()), notification);
            }
        },

        FAILED_UPLOADS(R.id.universal_media_uploader_fail_notification_id) {

            @SuppressWarnings("deprecation")
            @NonNull
            @Override
            public NotificationCompat.Builder builder(@NonNull UploaderService service) {
                return Notification.root(service)
                        .setCategory(android.app.Notification.CATEGORY_ERROR)
                        .setSmallIcon(R.drawable.universal_ic_warning_white_24dp)
                        .setContentTitle(service.getText(R.string.universal_media_uploader_notification_failed_title))
                        .setContentText(service.getText(R.string.universal_media_uploader_notification_failed_text))
                        .setContentIntent(retryPendingIntent(service, id()));
            }

            @Override
            public void notify(UploaderService service, android.app.Notification notification) {
                super.notify(service, String.valueOf(System.currentTimeMillis()), notification);
            }
        },

        NO_CONNECTIVITY(R.id.universal_media_uploader_no_connectivity_notification_id) {
            @SuppressWarnings("deprecation")
            @NonNull
            @Override
            public NotificationCompat.Builder builder(@NonNull UploaderService service) {
                return Notification.root(service)
                        .setCategory(android.app.Notification.CATEGORY_ERROR)
                        .setSmallIcon(R.drawable.universal_ic_cloud_off_white_24dp)
                        .setContentTitle(service.getText(R.string.universal_media_uploader_notification_network_title))
                        .setContentText(service.getText(R.string.universal_media_uploader_notification_network_text))
                        .setContentIntent(retryPendingIntent(service, id()));
            }

        },

        ;

        @IdRes
        private final int id;

        Notification(@IdRes int id) {
            this.id = id;
        }

        @IdRes
        int id() {
            return id;
        }

        @NonNull
        public abstract NotificationCompat.Builder builder(@NonNull UploaderService service);

        /**
         * Defaults shared by every notification kind. setAutoCancel(true) dismisses a notification
         * when tapped; UPLOADING overrides this to keep its notification ongoing.
         */
        @NonNull
        private static NotificationCompat.Builder root(@NonNull UploaderService service) {
            //noinspection deprecation
            return new NotificationCompat.Builder(service, UniversalNotificationChannel.MEDIA_UPLOADER.id(service))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setColor(ContextCompat.getColor(service, R.color.universal_colorNotification))
                    .setLargeIcon(UniversalNotification.getLargeIcon(service))
                    .setAutoCancel(true)
                    // Android Wear
                    .setLocalOnly(true)
                    ;
        }

        private static NotificationManager getNotificationManager(Context context) {
            //noinspection ConstantConditions
            return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        public void notify(UploaderService service, android.app.Notification notification) {
            getNotificationManager(service).notify(id(), notification);
        }

        /**
         * Android identifies a notification by its tag and id together, so different tags under
         * one id show as separate notifications.
         */
        public void notify(UploaderService service, String tag, android.app.Notification notification) {
            getNotificationManager(service).notify(tag, id(), notification);
        }

        public void cancel(UploaderService service) {
            getNotificationManager(service).cancel(id());
        }

        public void cancel(UploaderService service, String tag) {
            getNotificationManager(service).cancel(tag, id());
        }

    }

}
