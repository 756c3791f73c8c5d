/*
 * Carries the settings of one recording, fixed at construction, plus a mutable id and started
 * flag, and can be passed through a Parcel. writeToParcel and the Parcel constructor must handle
 * the six fields in the same order, because a Parcel is read sequentially with no field names.
 */
package com.lanmezo.universal.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Recording implements Parcelable {

    public String id;

    public final boolean auto;
    public final boolean audioOnly;
    public final boolean activeSpeakerHost;
    public final boolean activeSpeakerGuest;

    public boolean started;

    /**
     * id stays null and started stays false until a caller assigns them.
     */
    public Recording(boolean auto, boolean audioOnly, boolean activeSpeakerHost, boolean activeSpeakerGuest) {
        this.auto = auto;
        this.audioOnly = audioOnly;
        this.activeSpeakerHost = activeSpeakerHost;
        this.activeSpeakerGuest = activeSpeakerGuest;
    }

    @Override
    public int describeContents() {
        // Zero declares no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        // Each boolean is stored as one byte, 1 or 0, and read back as true for any non-zero byte.
        dest.writeByte(this.auto ? (byte) 1 : (byte) 0);
        dest.writeByte(this.audioOnly ? (byte) 1 : (byte) 0);
        dest.writeByte(this.activeSpeakerHost ? (byte) 1 : (byte) 0);
        dest.writeByte(this.activeSpeakerGuest ? (byte) 1 : (byte) 0);
        dest.writeByte(this.started ? (byte) 1 : (byte) 0);
    }

    protected Recording(Parcel in) {
        this.id = in.readString();
        this.auto = in.readByte() != 0;
        this.audioOnly = in.readByte() != 0;
        this.activeSpeakerHost = in.readByte() != 0;
        this.activeSpeakerGuest = in.readByte() != 0;
        this.started = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Recording> CREATOR = new Parcelable.Creator<Recording>() {
        @Override
        public Recording createFromParcel(Parcel source) {
            return new Recording(source);
        }

        @Override
        public Recording[] newArray(int size) {
            return new Recording[size];
        }
    };
}
