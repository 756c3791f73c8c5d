/*
 * Holds a title, a button label and a signature flag, and can be passed between components as a
 * Parcelable. The no-argument constructor leaves the strings null. writeToParcel and the Parcel
 * constructor must write and read the fields in the same order, with signature stored as a single
 * byte.
 */
package com.lanmezo.universal.internal.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PropositionTemplate implements Parcelable {

    public String title;
    public String button;
    public boolean signature;
    public PropositionTemplate() {
    }

    public PropositionTemplate(String title, String button, boolean signature) {
        this.title = title;
        this.button = button;
        this.signature = signature;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.button);
        dest.writeByte(this.signature ? (byte) 1 : (byte) 0);
    }

    protected PropositionTemplate(Parcel in) {
        this.title = in.readString();
        this.button = in.readString();
        // Any non-zero byte reads back as true.
        this.signature = in.readByte() != 0;
    }

    public static final Parcelable.Creator<PropositionTemplate> CREATOR = new Parcelable.Creator<PropositionTemplate>() {
        @Override
        public PropositionTemplate createFromParcel(Parcel source) {
            return new PropositionTemplate(source);
        }

        @Override
        public PropositionTemplate[] newArray(int size) {
            return new PropositionTemplate[size];
        }
    };
}
