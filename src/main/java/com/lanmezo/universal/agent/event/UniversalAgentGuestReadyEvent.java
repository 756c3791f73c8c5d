package com.lanmezo.universal.agent.event;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import net.midanex.sdk.event.Event;

/**
 * Posted when a push message tells the agent that an invited guest is ready to be called.
 */
public class UniversalAgentGuestReadyEvent extends Event {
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
    public static class Message implements Parcelable {
        private final long timestamp;
        private final String url;

        public Message(long timestamp, String url) {
            this.timestamp = timestamp;
            this.url = url;
        }

        protected Message(Parcel in) {
            this.timestamp = in.readLong();
            this.url = in.readString();
        }

        public long timestamp() {
            return timestamp;
        }

        public String url() {
            return url;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(timestamp);
            dest.writeString(url);
        }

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

        @Override
        public String toString() {
            return "Message{" +
                    "timestamp=" + timestamp +
                    ", url='" + url + '\'' +
                    '}';
        }
    }
}
