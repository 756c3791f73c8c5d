package com.lanmezo.universal.agent.event;

import android.os.Parcel;
import android.support.annotation.NonNull;

import net.midanex.sdk.event.Event;

/**
 * Posted when a push message tells the agent that an invited guest is ready to be called.
 */
public class UniversalAgentGuestReadyEvent extends Event {
    /**
     * Never null; the payload is required to build the event.
     */
    @NonNull
    private final Message message;

    public UniversalAgentGuestReadyEvent(@NonNull Message message) {
        this.message = message;
    }

    @NonNull
    public Message message() {
        return message;
    }

    @Override
    public String toString() {
        return "UniversalAgentGuestReadyEvent{" +
                "message=" + message +
                '}';
    }

    /**
     * The push payload: when it was received and the session link to start on accept.
     */
    public static class Message extends PushMessage {

        public Message(long timestamp, String url) {
            super(timestamp, url);
        }

        /**
         * Rebuilds from a parcel; reached through CREATOR, which Android uses to unparcel this
         * type.
         */
        protected Message(Parcel in) {
            super(in);
        }

        /**
         * Parcelable needs a public static CREATOR on the concrete class; this Message is its own
         * type, separate from the call-request one.
         */
        public static final Creator<Message> CREATOR = new Creator<Message>() {
            @Override
            public Message createFromParcel(Parcel in) {
                return new Message(in);
            }

            @Override
            public Message[] newArray(int size) {
                return new Message[size];
            }
        };
    }
}
