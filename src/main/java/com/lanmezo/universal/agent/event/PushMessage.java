package com.lanmezo.universal.agent.event;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The payload of an agent's push message: when it was received and the session link to start on accept.
 */
abstract class PushMessage implements Parcelable {
    private final long timestamp;
    private final String url;

    PushMessage(long timestamp, String url) {
        this.timestamp = timestamp;
        this.url = url;
    }

    /**
     * Reads timestamp, then url: the order writeToParcel writes them; changing one order needs the
     * other.
     */
    PushMessage(Parcel in) {
        this(in.readLong(), in.readString());
    }

    public long timestamp() {
        return timestamp;
    }

    public String url() {
        return url;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeString(url);
    }

    @Override
    public String toString() {
        return "Message{" +
                "timestamp=" + timestamp +
                ", url='" + url + '\'' +
                '}';
    }
}
