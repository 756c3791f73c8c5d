/*
 * Each constant builds and posts one kind of notification under its own fixed resource id,
 * registering its channel first so the builder's channel id exists on Android O and later. Callers
 * go through show with loosely typed arguments, and each constant checks and casts the first
 * argument itself. The two call-like constants post with the message URL as a tag, so several
 * calls can share one id. Each also posts a one-minute timeout on the UI handler that cancels the
 * notification and reports a denial to the agent. Per-constant maps from tag to pending timeout
 * tie show, the timeout and both cancel overloads together. The shared notify and cancel helpers
 * and the ringtone lookup sit at the bottom of the enum.
 */
package com.lanmezo.universal.internal.ui;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.UniversalAgentCallPendingActivity;
import com.lanmezo.universal.agent.event.UniversalAgentCallRequestEvent;
import com.lanmezo.universal.agent.event.UniversalAgentGuestReadyEvent;
import com.lanmezo.universal.internal.receiver.UniversalNotificationBroadcastReceiver;
import com.lanmezo.universal.internal.report.CaseReportClient;
import com.lanmezo.universal.util.Trace;
import com.lanmezo.universal.util.Util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public enum UniversalNotification {

    OVERLAY_PERMISSION_REQUIRED(R.id.universal_overlay_permission_notification_id) {

        // Low-importance channel, registered on every show before the builder asks for its id.
        private final UniversalNotificationChannel CHANNEL = UniversalNotificationChannel.DEFAULT_LOW;

        // The overlay-permission settings action only exists from Marshmallow on.
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void show(@NonNull Context context, @Nullable Object... args) {
            CHANNEL.create(context);
            // The package URI makes the settings screen open directly on this app's overlay
            // permission.
            final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
            final Notification notification = new NotificationCompat.Builder(context, CHANNEL.id(context))
                    .setLargeIcon(UniversalNotification.getLargeIcon(context))
                    .setSmallIcon(R.drawable.universal_ic_voice_chat_24dp)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setColor(ContextCompat.getColor(context, R.color.universal_colorNotification))
                    .setContentTitle(context.getText(R.string.universal_notification_overlay_title))
                    .setContentText(context.getText(R.string.universal_notification_overlay_text))
                    .setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
                    .setAutoCancel(true)
                    .setLocalOnly(true)
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .build();
            // Untagged post, so a second show replaces the earlier notification under the same id.
            notify(context, notification);
        }

    },

    PING(R.id.universal_ping_notification_id) {

        private final UniversalNotificationChannel CHANNEL = UniversalNotificationChannel.DEFAULT;

        // A string is tried first as a JSON object, then as a JSON array, and is re-serialized
        // with an indent of 2 when pprint is set. For example, the string {"a":1} yields {"a":1}
        // compact and the same object spread over lines when pretty. Anything else, including a
        // non-JSON string, a non-string or null, goes through String.valueOf, so null becomes
        // "null".
        private String extractText(Object object, boolean pprint) {
            if (object instanceof String) {
                final String string = (String) object;
                try {
                    final JSONObject o = new JSONObject(string);
                    return pprint ? o.toString(2) : o.toString();
                } catch (JSONException e) {
                    // ignored...
                }
                try {
                    final JSONArray o = new JSONArray(string);
                    return pprint ? o.toString(2) : o.toString();
                } catch (JSONException e) {
                    // ignored...
                }
            }
            return String.valueOf(object);
        }

        @Override
        public void show(@NonNull Context context, @Nullable Object... args) {
            CHANNEL.create(context);
            // Only the first argument is used. A missing or empty array yields null, which
            // extractText turns into "null".
            final Object object = args != null && args.length > 0 ? args[0] : null;

            CharSequence title = "\uD83D\uDD25 Firebase Cloud Messaging";

            // The compact form is the collapsed line, and the indented form fills the expanded
            // BigTextStyle view.
            CharSequence text = extractText(object, false);
            CharSequence bigText = extractText(object, true);
            Trace.e(String.valueOf(object));

            // When the payload is a JSON object string with title or text keys, those values
            // replace the defaults and are rendered as HTML. Any failure, such as a non-string
            // payload or one that is not a JSON object, keeps the defaults.
            try {
                final JSONObject json = new JSONObject((String) object);
                if (json.has("title")) {
                    title = fromHtml(json.getString("title"));
                }
                if (json.has("text")) {
                    text = fromHtml(json.getString("text"));
                    // The expanded text follows the HTML text so both views show the same message.
                    bigText = text;
                }
            } catch (Exception e) {
                // ignored...
            }

            final Notification notification = new NotificationCompat.Builder(context, CHANNEL.id(context))
                    .setLargeIcon(UniversalNotification.getLargeIcon(context))
                    .setSmallIcon(R.drawable.universal_ic_cloud_done_white_24dp)
                    .setColor(ContextCompat.getColor(context, R.color.universal_colorNotification))
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(bigText))
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setLocalOnly(true)
                    .build();
            notify(context, notification);
        }

        // From Nougat the mode-taking overload is used. The legacy mode keeps the rendering of the
        // older one-argument call used below that level.
        @SuppressWarnings("deprecation")
        private Spanned fromHtml(String string) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Html.fromHtml(string, Html.FROM_HTML_MODE_LEGACY);
            }
            return Html.fromHtml(string);
        }

    },

    GUEST_READY(R.id.universal_guest_ready_notification_id) {

        private final UniversalNotificationChannel CHANNEL = UniversalNotificationChannel.RINGTONE;
        private final long TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(1L);
        // Maps each posted tag to its pending timeout, so a cancel can remove the right callback.
        // Only the UI handler runnable, show and cancel touch it.
        private final Map<String, Runnable> runnables = new HashMap<>();

        // The message URL is the notification tag, so each guest gets its own notification under
        // the shared id. Showing the same URL again replaces that notification.
        private String createTag(@NonNull UniversalAgentGuestReadyEvent.Message message) {
            return message.url();
        }

        @Override
        public void show(@NonNull Context context, @Nullable Object... args) {
            final Object object = args != null && args.length > 0 ? args[0] : null;
            // Any argument that is not a guest-ready message is ignored, and nothing is posted or
            // scheduled.
            if (object instanceof UniversalAgentGuestReadyEvent.Message) {
                CHANNEL.create(context);
                final UniversalAgentGuestReadyEvent.Message message = (UniversalAgentGuestReadyEvent.Message) object;
                // The ask intent is both the full-screen intent and the tap target, while accept
                // and deny go to the broadcast receiver as actions.
                final PendingIntent ask = UniversalAgentCallPendingActivity.ask(context, message);
                final PendingIntent accept = UniversalNotificationBroadcastReceiver.Action.GUEST_READY_ACCEPT.pendingIntent(context, message);
                final PendingIntent deny = UniversalNotificationBroadcastReceiver.Action.GUEST_READY_DENY.pendingIntent(context, message);

                final Notification notification = new NotificationCompat.Builder(context, CHANNEL.id(context))
                        .setLargeIcon(UniversalNotification.getLargeIcon(context))
                        .setSmallIcon(R.drawable.universal_icon_agent_notification_guest_ready)
                        .setColor(ContextCompat.getColor(context, R.color.universal_colorNotification))
                        .setTicker(context.getText(R.string.universal_agent_notification_guest_ready_title))
                        .setContentTitle(context.getText(R.string.universal_agent_notification_guest_ready_title))
                        .setContentText(context.getText(R.string.universal_agent_notification_guest_ready_text))
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setSound(findDefaultRingtone(context), AudioManager.STREAM_RING)
                        .addAction(new NotificationCompat.Action(R.drawable.universal_icon_agent_notification_guest_ready_deny, context.getText(R.string.universal_agent_notification_guest_ready_deny), deny))
                        .addAction(new NotificationCompat.Action(R.drawable.universal_icon_agent_notification_guest_ready_accept, context.getText(R.string.universal_agent_notification_guest_ready_accept), accept))
                        .setFullScreenIntent(ask, true)
                        .setContentIntent(ask)
                        .setLocalOnly(true)
                        .setOngoing(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setAutoCancel(false) // this is a call, do not cancel on tap
                        .build();
                // The insistent flag makes the sound repeat until the notification is cancelled or
                // opened. Ongoing keeps it from being swiped away, so the timeout or an explicit
                // cancel is what ends it.
                notification.flags |= Notification.FLAG_INSISTENT;

                notify(context, notification, createTag(message));
                // The application context is captured by the delayed runnable, which outlives this
                // call by a minute.
                scheduleCancel(context.getApplicationContext(), message);
                CaseReportClient.onGuestReadyReceived(message);
            }
        }

        // After TIMEOUT_MILLIS (60000 ms) the runnable cancels the tagged notification and reports
        // the guest as denied. Passing the String tag makes cancel take the non-message branch,
        // which only cancels by tag.
        private void scheduleCancel(@NonNull final Context context, final UniversalAgentGuestReadyEvent.Message message) {
            final String tag = createTag(message);
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    cancel(context, tag);
                    Universal.agent().onGuestReadyDenied(message);
                }
            };
            runnables.put(tag, runnable);
            Universal.uiHandler().postDelayed(runnable, TIMEOUT_MILLIS);
        }

        @Override
        public void cancel(@NonNull Context context) {
            // Cancelling by id alone does not reach notifications posted with a tag, because the
            // manager keys them by tag and id together.
            super.cancel(context);
            // Removes every tagged notification of this entry and only this entry's timeouts,
            // then clears the runnables map.
            for (Map.Entry<String, Runnable> entry : runnables.entrySet()) {
                super.cancel(context, entry.getKey());
                Universal.uiHandler().removeCallbacks(entry.getValue());
            }
            runnables.clear();
        }

        @Override
        public void cancel(@NonNull Context context, @NonNull Object object) {
            // A message cancel also closes the pending call activity for that message and drops
            // its timeout, so the timeout's denial report no longer fires. Any other object is
            // cancelled as a plain tag through String.valueOf.
            if (object instanceof UniversalAgentGuestReadyEvent.Message) {
                final UniversalAgentGuestReadyEvent.Message message = (UniversalAgentGuestReadyEvent.Message) object;
                final String tag = createTag(message);
                UniversalAgentCallPendingActivity.finish(context, message);
                super.cancel(context, tag);
                Universal.uiHandler().removeCallbacks(runnables.remove(tag));
            } else {
                super.cancel(context, object);
            }
        }

    },

    AGENT_CALL_REQUEST(R.id.universal_agent_call_request_notification_id) {

        private final UniversalNotificationChannel CHANNEL = UniversalNotificationChannel.RINGTONE;
        // Same one-minute limit as GUEST_READY, after which the request counts as denied.
        private final long TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(1L);
        private final Map<String, Runnable> runnables = new HashMap<>();

        // Uses the message URL as the tag, as GUEST_READY does, so each request gets its own
        // notification under this constant's id.
        private String createTag(@NonNull UniversalAgentCallRequestEvent.Message message) {
            return message.url();
        }

        @Override
        public void show(@NonNull Context context, @Nullable Object... args) {
            final Object object = args != null && args.length > 0 ? args[0] : null;
            // Non-request arguments are ignored. The rest mirrors GUEST_READY, with
            // request-specific icons, strings, actions and report call.
            if (object instanceof UniversalAgentCallRequestEvent.Message) {
                CHANNEL.create(context);
                final UniversalAgentCallRequestEvent.Message message = (UniversalAgentCallRequestEvent.Message) object;
                final PendingIntent ask = UniversalAgentCallPendingActivity.ask(context, message);
                final PendingIntent accept = UniversalNotificationBroadcastReceiver.Action.AGENT_CALL_REQUEST_ACCEPT.pendingIntent(context, message);
                final PendingIntent deny = UniversalNotificationBroadcastReceiver.Action.AGENT_CALL_REQUEST_DENY.pendingIntent(context, message);

                final Notification notification = new NotificationCompat.Builder(context, CHANNEL.id(context))
                        .setLargeIcon(UniversalNotification.getLargeIcon(context))
                        .setSmallIcon(R.drawable.universal_icon_agent_notification_agent_call_request)
                        .setColor(ContextCompat.getColor(context, R.color.universal_colorNotification))
                        .setTicker(context.getText(R.string.universal_agent_notification_agent_call_request_title))
                        .setContentTitle(context.getText(R.string.universal_agent_notification_agent_call_request_title))
                        .setContentText(context.getText(R.string.universal_agent_notification_agent_call_request_text))
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setSound(findDefaultRingtone(context), AudioManager.STREAM_RING)
                        .addAction(new NotificationCompat.Action(R.drawable.universal_icon_agent_notification_agent_call_request_deny, context.getText(R.string.universal_agent_notification_agent_call_request_deny), deny))
                        .addAction(new NotificationCompat.Action(R.drawable.universal_icon_agent_notification_agent_call_request_accept, context.getText(R.string.universal_agent_notification_agent_call_request_accept), accept))
                        .setFullScreenIntent(ask, true)
                        .setContentIntent(ask)
                        .setLocalOnly(true)
                        .setOngoing(true)
                        .setAutoCancel(false) // this is a call, do not cancel on tap
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .build();
                // Repeats the ring until the notification is cancelled or opened, as in
                // GUEST_READY.
                notification.flags |= Notification.FLAG_INSISTENT;

                notify(context, notification, createTag(message));
                scheduleCancel(context.getApplicationContext(), message);
                CaseReportClient.onAgentCallReceived(message);
            }
        }

        // On timeout, cancels by tag through the non-message branch of cancel and reports the
        // request as denied to the agent.
        private void scheduleCancel(@NonNull final Context context, final UniversalAgentCallRequestEvent.Message message) {
            final String tag = createTag(message);
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    cancel(context, tag);
                    Universal.agent().onAgentCallRequestDenied(message);
                }
            };
            runnables.put(tag, runnable);
            Universal.uiHandler().postDelayed(runnable, TIMEOUT_MILLIS);
        }

        @Override
        public void cancel(@NonNull Context context) {
            // Clears the untagged id, then every tag still tracked in the map.
            super.cancel(context);
            // As in GUEST_READY, this removes the tagged notifications and this entry's timeouts.
            for (Map.Entry<String, Runnable> entry : runnables.entrySet()) {
                super.cancel(context, entry.getKey());
                Universal.uiHandler().removeCallbacks(entry.getValue());
            }
            runnables.clear();
        }

        @Override
        public void cancel(@NonNull Context context, @NonNull Object object) {
            // Finishes the pending activity and removes the tracked timeout for a request message.
            // Other objects are cancelled as plain tags.
            if (object instanceof UniversalAgentCallRequestEvent.Message) {
                final UniversalAgentCallRequestEvent.Message message = (UniversalAgentCallRequestEvent.Message) object;
                final String tag = createTag(message);
                UniversalAgentCallPendingActivity.finish(context, message);
                super.cancel(context, tag);
                Universal.uiHandler().removeCallbacks(runnables.remove(tag));
            } else {
                super.cancel(context, object);
            }
        }
    }

    ;

    @IdRes
    private final int notificationId;

    UniversalNotification(@IdRes int notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * Returns the first non-null of six sources: the system default ringtone URI, the actual
     * ringtone, the default and actual alarm, then the default and actual notification sound. It
     * returns null when none is set. Used for the call notifications and for the RINGTONE
     * channel's sound.
     */
    static Uri findDefaultRingtone(Context context) {
        Uri uri;
        uri = Settings.System.DEFAULT_RINGTONE_URI;
        if ((uri != null)) {
            return uri;
        }
        if ((uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)) != null) {
            return uri;
        }
        if ((uri = Settings.System.DEFAULT_ALARM_ALERT_URI) != null) {
            return uri;
        }
        if ((uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)) != null) {
            return uri;
        }
        if ((uri = Settings.System.DEFAULT_NOTIFICATION_URI) != null) {
            return uri;
        }
        if ((uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION)) != null) {
            return uri;
        }
        return null;
    }

    @Nullable
    public static Bitmap getLargeIcon(@NonNull Context context) {
        // No large icon from Nougat on. Below that the app icon bitmap is attached.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? null : Util.getApplicationBitmapIcon(context);
    }

    @IdRes
    protected int id() {
        return notificationId;
    }

    final void notify(@NonNull Context context, @NonNull Notification notification) {
        Trace.d(String.format(Locale.US, "Notification notify(%s, id:%d)", name(), id()));
        // Untagged: a later post with this id replaces the notification.
        getNotificationManager(context).notify(id(), notification);
    }

    final void notify(@NonNull Context context, @NonNull Notification notification, @NonNull String tag) {
        Trace.d(String.format(Locale.US, "Notification notify(%s, tag:%s, id:%d)", name(), tag, id()));
        // Tag and id together identify the notification, so one id can show several calls at once.
        getNotificationManager(context).notify(tag, id(), notification);
    }

    @Keep
    public abstract void show(@NonNull Context context, @Nullable Object... args);

    public void cancel(@NonNull Context context) {
        Trace.d(String.format(Locale.US, "Notification cancel(%s, id:%d)", name(), id()));
        getNotificationManager(context).cancel(id());
    }

    public void cancel(@NonNull Context context, @NonNull Object tag) {
        // Any object becomes a tag through String.valueOf, which is how the timeouts' String tags
        // and non-message objects reach the manager.
        final String _tag = String.valueOf(tag);
        Trace.d(String.format(Locale.US, "Notification cancel(%s, tag:%s, id:%d)", name(), _tag, id()));
        getNotificationManager(context).cancel(_tag, id());
    }

    private static NotificationManager getNotificationManager(Context context) {
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        return (NotificationManager) context.getSystemService("notification");
    }

}
