package com.lanmezo.universal.internal.messaging;

import android.support.annotation.NonNull;

import net.midanex.sdk.event.Event;

/**
 * Posted on the Rtcc bus when a chat message is received during the call.
 */
public final class UniversalMessageReceivedEvent extends Event {

    @NonNull
    private final Message.Incoming message;

    public UniversalMessageReceivedEvent(@NonNull Message.Incoming message) {
        this.message = message;
    }

    @NonNull
    public Message.Incoming message() {
        return message;
    }

    @Override
    public String toString() {
        return "UniversalMessageReceivedEvent{" +
                "message=" + message +
                '}';
    }
}
