package com.lanmezo.universal.internal.fcm;

import android.support.annotation.NonNull;

import com.google.firebase.messaging.RemoteMessage;

import net.midanex.sdk.event.Event;

/**
 * Posted for every push message received, once its known keys have been handled.
 */
public class UniversalFcmMessageEvent extends Event {
    @NonNull
    private final RemoteMessage message;

    public UniversalFcmMessageEvent(@NonNull RemoteMessage message) {
        this.message = message;
    }

    @NonNull
    public RemoteMessage message() {
        return message;
    }

    @Override
    public String toString() {
        return "UniversalFcmMessageEvent{" +
                "message=" + message +
                '}';
    }
}
