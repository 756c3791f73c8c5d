/*
 * Defines the notification channels the library posts to, each pairing string resources for id and
 * name with an importance. create registers a channel only on Android O and later. Below that it
 * does nothing, and id(context) still resolves the id string that the notification builders pass.
 * The RINGTONE constant overrides channel to add a ringtone sound and vibration, since from O a
 * channel, not the notification, decides these. Re-registering an existing id does not change its
 * sound or importance.
 */
package com.lanmezo.universal.internal.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.annotation.StringRes;

import com.lanmezo.universal.R;
import com.lanmezo.universal.util.Util;

public enum UniversalNotificationChannel {

    RINGTONE(
            R.string.universal_incoming_call_notification_channel_id,
            R.string.universal_incoming_call_notification_channel_name,
            NotificationManager.IMPORTANCE_MAX) {
        // On O and later the notification's own setSound is not used, so the ringtone has to be
        // set on the channel here.
        @RequiresApi(Build.VERSION_CODES.O)
        @Override
        NotificationChannel channel(@NonNull Context context) {
            // The base method supplies the resolved id, name and importance before the sound is
            // added.
            final NotificationChannel channel = super.channel(context);
            channel.setSound(
                    UniversalNotification.findDefaultRingtone(context),
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build());
            channel.enableVibration(true);
            return channel;
        }
    },

    MEDIA_UPLOADER(
            R.string.universal_media_uploader_notification_channel_id,
            R.string.universal_media_uploader_notification_channel_name,
            NotificationManager.IMPORTANCE_LOW),

    DEFAULT(
            R.string.universal_default_notification_channel_id,
            R.string.universal_default_notification_channel_name,
            NotificationManager.IMPORTANCE_DEFAULT
    ),

    DEFAULT_HIGH(
            R.string.universal_default_high_notification_channel_id,
            R.string.universal_default_high_notification_channel_name,
            NotificationManager.IMPORTANCE_HIGH
    ),

    DEFAULT_LOW(
            R.string.universal_default_low_notification_channel_id,
            R.string.universal_default_low_notification_channel_name,
            NotificationManager.IMPORTANCE_LOW
    ),

    ;

    @StringRes
    private final int id;
    @StringRes
    private final int name;
    /**
     * A NotificationManager importance level, used only when building the channel.
     */
    private final int importance;

    UniversalNotificationChannel(@StringRes int id, @StringRes int name, int importance) {
        this.id = id;
        this.name = name;
        this.importance = importance;
    }

    @StringRes
    public int id() {
        return id;
    }

    /**
     * Resolves the resource to the id string. The builder and the registered channel must get the
     * same string for the notification to land in this channel.
     */
    public String id(@NonNull Context context) {
        return context.getString(id);
    }

    @StringRes
    private int getName() {
        return name;
    }

    private CharSequence getName(@NonNull Context context) {
        return context.getText(getName());
    }

    public void create(@NonNull Context context) {
        // On versions below O nothing is registered, and notifications posted there ignore the
        // channel id.
        if (Util.hasO()) {
            create(context, channel(context));
        }
    }

    private static void create(@NonNull Context context, @NonNull NotificationChannel channel) {
        // Checks the version again so this helper stays guarded by itself.
        if (Util.hasO()) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    /**
     * Builds the base channel. Constants that need sound or vibration override this and start from
     * its result.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    NotificationChannel channel(@NonNull Context context) {
        return new NotificationChannel(id(context), getName(context), importance);
    }

}
