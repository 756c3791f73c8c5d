/*
 * Keeps the single foreground notification of UniversalService in step with the current Universal
 * status, rebuilding its title, text, icons, action and tap target each time it is posted. init
 * creates the shared instance and puts the service in the foreground. show either leaves the
 * foreground when the status is IDLE or reposts the notification. While a call is ACTIVE and
 * network traffic display is enabled, a background Timer calls show every five seconds so the
 * traffic figures refresh. cancel stops that timer, leaves the foreground and drops the instance,
 * so the next init builds new pending intents and a new builder.
 */
package com.lanmezo.universal.internal.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.model.Feature;
import com.lanmezo.universal.util.Util;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

public class UniversalServiceNotification {

    /**
     * Shared by all static entry points; it is null before init and after cancel, and show does
     * nothing while it is null.
     */
    private static UniversalServiceNotification notification;

    /**
     * Null when the loading-activity feature is off or no loading intent exists, in which case
     * tapping the notification while connecting opens nothing.
     */
    private PendingIntent pendingIntentLoading;
    private PendingIntent pendingIntentCall;
    private Bitmap largeIcon;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationCompat.Action notificationAction;

    /**
     * The timer and its task are set and cleared together, and startRefreshTimerTask only
     * schedules when both are null, so repeated show calls never stack timers.
     */
    private Timer refreshTimer;
    private TimerTask refreshTimerTask;


    private UniversalServiceNotification(Context context) {
        Intent loadingActivityIntent = UniversalService.getLoadingActivityIntent(context);
        pendingIntentLoading = Feature.LOADING_ACTIVITY.isEnabled(context) && loadingActivityIntent != null ? PendingIntent.getActivity(context, 0, loadingActivityIntent, 0) : null;
        pendingIntentCall = PendingIntent.getActivity(context, 0, CallActivity.startIntent(context), 0);

        // Set only below Android N; from N on the field stays null and the notification carries no
        // large icon.
        largeIcon = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Util.getApplicationBitmapIcon(context) : null;

        // On Android O and later a notification cannot be posted without its channel; creating a
        // channel that already exists is allowed, so constructing again after cancel does not
        // fail.
        createNotificationChannel(context);
    }

    private static void createNotificationChannel(@NonNull Context context) {
        if (Util.hasO()) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    getNotificationChannelId(context),
                    context.getText(R.string.universal_service_notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @NonNull
    private static String getNotificationChannelId(@NonNull Context context) {
        return context.getString(R.string.universal_service_notification_channel_id);
    }

    public static void init(@NonNull UniversalService service) {
        if (notification == null) {
            notification = new UniversalServiceNotification(service);
        }
        // Posts the notification whatever the status, even IDLE; a later show call is what removes
        // it for IDLE.
        service.startForeground(R.id.universal_service_notification_id, notification.get(service));
    }

    /**
     * Synchronized because it is called both from the service and from the refresh timer thread,
     * and shares the timer fields with cancel.
     */
    public static synchronized void show(@Nullable UniversalService service) {
        if (service != null && notification != null) {
            if (Universal.is(Universal.Status.IDLE)) {
                notification.stopRefreshTimerTask();
                service.stopForeground(true);
            } else {
                service.startForeground(R.id.universal_service_notification_id, notification.get(service));

                // Any state other than ACTIVE with traffic enabled stops the timer, for example
                // CONNECTING or ACTIVE with the setting off.
                if (Universal.is(Universal.Status.ACTIVE) && Universal.settings().networkTraffic().get()) {
                    notification.startRefreshTimerTask(service);
                } else {
                    notification.stopRefreshTimerTask();
                }
            }
        }
    }

    public static synchronized void cancel(@NonNull UniversalService service) {
        if (notification != null) {
            notification.stopRefreshTimerTask();
        }

        service.stopForeground(true);
        // With the instance gone, a timer tick that is already running finds nothing to refresh,
        // and show becomes a no-op until init runs again.
        notification = null;
    }

    private void startRefreshTimerTask(@NonNull UniversalService service) {
        if (refreshTimer == null && refreshTimerTask == null) {
            // A weak reference keeps the timer from holding the service alive; once the service is
            // collected, the next tick stops the timer through the shared instance instead of
            // posting.
            final WeakReference<UniversalService> reference = new WeakReference<>(service);
            refreshTimerTask = new TimerTask() {
                @Override
                public void run() {
                    final UniversalService service = reference.get();
                    if (service != null) {
                        UniversalServiceNotification.show(service);
                    } else if (notification != null) {
                        notification.stopRefreshTimerTask();
                    }
                }
            };

            // The first refresh comes 5000 ms after scheduling and each one after that comes every
            // 5000 ms.
            final long delayMillis = TimeUnit.SECONDS.toMillis(5);
            refreshTimer = new Timer("UniversalNotificationUpdater");
            refreshTimer.scheduleAtFixedRate(refreshTimerTask, delayMillis, delayMillis);
        }
    }

    private void stopRefreshTimerTask() {
        if (refreshTimerTask != null) {
            refreshTimerTask.cancel();
            refreshTimerTask = null;
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            // Removes the cancelled task from the timer's queue so nothing keeps referring to it.
            refreshTimer.purge();
            refreshTimer = null;
        }
    }

    private Notification get(@NonNull Context context) {
        // Every field is set on each build because the builder is reused; a null title, text or
        // intent clears the value left by the previous status. setProgress(0, 0, true) shows an
        // indeterminate bar while initializing or connecting, and false removes it.
        return getBaseNotificationBuilder(context)
                .setLargeIcon(getNotificationLargeIcon())
                .setSmallIcon(getNotificationSmallIcon())
                .setContentTitle(getNotificationContentTitle(context))
                .setContentText(getNotificationContentText(context))
                .setContentInfo(getNotificationContentInfo())
                .setSubText(getNotificationSubText())
                .setContentIntent(getNotificationContentIntent())
                .setProgress(0, 0, UniversalService.status() == Universal.Status.INITIALIZING || UniversalService.status() == Universal.Status.CONNECTING)
                .build();
    }

    private NotificationCompat.Builder getBaseNotificationBuilder(@NonNull Context context) {
        // The stop action and its service PendingIntent are made once; tapping it sends the STOP
        // action to UniversalService.
        if (notificationAction == null) {
            final Intent intent = new Intent(context, UniversalService.class);
            intent.setAction(UniversalService.Action.STOP.name());
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
            notificationAction = new NotificationCompat.Action(
                    getNotificationActionIcon(),
                    getNotificationActionTitle(context),
                    pendingIntent
            );
        }
        // The builder keeps this same action object, so changing its title and icon in place turns
        // Abort into Hang up once the status becomes ACTIVE, without adding a second action.
        notificationAction.title = getNotificationActionTitle(context);
        notificationAction.icon = getNotificationActionIcon();

        // Fixed properties are set only when the builder is first created; setOnlyAlertOnce keeps
        // the five-second reposts from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(context, getNotificationChannelId(context))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setColor(ContextCompat.getColor(context, R.color.universal_colorNotification))
                    .setUsesChronometer(true)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .addAction(notificationAction)
                    .setLocalOnly(true)
                    .setOnlyAlertOnce(true);
        }
        return notificationBuilder;
    }

    private PendingIntent getNotificationContentIntent() {
        // ACTIVE opens the call screen, the two loading states open the loading activity when one
        // exists, and every other status leaves the notification with no tap target.
        switch (UniversalService.status()) {
            case ACTIVE:
                return pendingIntentCall;
            case INITIALIZING:
            case CONNECTING:
                return pendingIntentLoading;
            default:
                return null;
        }
    }

    private Bitmap getNotificationLargeIcon() {
        return largeIcon;
    }

    private static int getNotificationSmallIcon() {
        switch (UniversalService.status()) {
            case ACTIVE:
                return R.drawable.universal_ic_voice_chat_24dp;
            default:
                return R.drawable.universal_ic_wifi_tethering_24dp;
        }
    }

    private CharSequence getNotificationActionTitle(@NonNull Context context) {
        switch (UniversalService.status()) {
            case ACTIVE:
                return context.getText(R.string.universal_notification_action_hangup);
            default:
                return context.getText(R.string.universal_notification_action_abort);
        }
    }

    private int getNotificationActionIcon() {
        switch (UniversalService.status()) {
            case ACTIVE:
                return R.drawable.universal_ic_call_end_red_24dp;
            default:
                return R.drawable.universal_ic_clear_24dp;
        }
    }

    private CharSequence getNotificationContentTitle(Context context) {
        switch (UniversalService.status()) {
            case CONNECTING:
            case INITIALIZING:
                return context.getText(R.string.universal_notification_title_connecting);
            case ACTIVE:
                return context.getText(R.string.universal_notification_title_active);
            default:
                return null;
        }
    }

    private CharSequence getNotificationContentText(Context context) {
        switch (UniversalService.status()) {
            case ACTIVE:
                return context.getText(R.string.universal_notification_text_active);
            default:
                return null;
        }
    }

    private static CharSequence getNotificationContentInfo() {
        // Before Nougat the traffic line goes into the content info slot; from Nougat on
        // getNotificationSubText places it in the sub text instead, so it is shown in only one
        // place.
        return com.lanmezo.universal.internal.util.Util.hasNougat() ? null : getTrafficValues();
    }

    private static CharSequence getNotificationSubText() {
        return com.lanmezo.universal.internal.util.Util.hasNougat() ? getTrafficValues() : null;
    }

    private static CharSequence getTrafficValues() {
        // Returns null, which clears the line, unless traffic display is enabled and the current
        // call is ACTIVE.
        if (Universal.settings().networkTraffic().get()) {
            Call call = Rtcc.instance().call().get();
            if (call != null && call.status() == Call.Status.ACTIVE) {
                Call.Traffic traffic = call.traffic();
                // Gives received bytes after a down arrow, then two spaces, then sent bytes after
                // an up arrow, each converted by Call.Traffic.bytes2size.
                return String.format("\u2B07%s  \u2B06%s", Call.Traffic.bytes2size(traffic.rx), Call.Traffic.bytes2size(traffic.tx));
            }
        }
        return null;
    }
}
