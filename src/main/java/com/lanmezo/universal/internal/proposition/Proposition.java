/*
 * Holds one proposition as parsed from JSON by Gson and passed between Android components as a
 * Parcelable. fromJson builds one only when the configuration supplies a usecase with a
 * proposition template, and it attaches that template after parsing. The template and the two
 * flags are transient, so Gson ignores them and the parcel code never writes them.
 */
package com.lanmezo.universal.internal.proposition;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.lanmezo.universal.internal.api.reference.Reference;
import com.lanmezo.universal.internal.model.PropositionTemplate;
import com.lanmezo.universal.model.Configuration;

public class Proposition implements Parcelable {

    public static final Creator<Proposition> CREATOR = new Creator<Proposition>() {
        @Override
        public Proposition createFromParcel(Parcel source) {
            return new Proposition(source);
        }

        @Override
        public Proposition[] newArray(int size) {
            return new Proposition[size];
        }
    };

    /**
     * Each constant maps to the lowercase string the server sends in state; parcels store the
     * ordinal, so reordering the constants changes what a stored ordinal means.
     */
    public enum State {
        @SerializedName("created")
        CREATED,
        @SerializedName("accepted")
        ACCEPTED,
        @SerializedName("canceled")
        CANCELED,
        @SerializedName("deleted")
        DELETED,
    }

    /**
     * One named entry in regular_fields or extra_fields; the JSON name member fills key.
     */
    static class KeyValuePair implements Parcelable {

        public static final Creator<KeyValuePair> CREATOR = new Creator<KeyValuePair>() {
            @Override
            public KeyValuePair createFromParcel(Parcel source) {
                return new KeyValuePair(source);
            }

            @Override
            public KeyValuePair[] newArray(int size) {
                return new KeyValuePair[size];
            }
        };

        @SerializedName("name")
        String key;
        @SerializedName("value")
        String value;

        public KeyValuePair() {}

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.key);
            dest.writeString(this.value);
        }

        protected KeyValuePair(Parcel in) {
            this.key = in.readString();
            this.value = in.readString();
        }
    }

    /**
     * Returns null when the configuration, its usecase or its template is missing, and also on any
     * parse error; a null or empty json makes Gson return null, the template assignment then
     * throws, and that exception is caught as well.
     */
    @Nullable
    public static Proposition fromJson(String json, Configuration configuration) {
        if (configuration == null)
            return null;

        Reference.Usecase usecase = configuration.usecase();
        if (usecase == null)
            return null;

        PropositionTemplate template = usecase.propositionTemplate;
        if (template == null)
            return null;

        try {
            Proposition proposition = new Gson().fromJson(json, Proposition.class);
            proposition.template= template;
            return proposition;
        } catch (Exception e) {
            return null;
        }
    }

    @SerializedName("id")
    String id;
    @SerializedName("usecase_proposition")
    int parentId;
    @SerializedName("guest_uid")
    String guestUid;
    @SerializedName("regular_fields")
    KeyValuePair[] fields;
    @SerializedName("extra_fields")
    KeyValuePair[] extras;
    @SerializedName("state")
    State state;

    transient PropositionTemplate template;
    transient boolean isAccepted;
    transient boolean isDenied;

    public boolean is(State state) {
        return this.state == state;
    }

    public String id() {
        return id;
    }

    public Proposition() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeInt(this.parentId);
        dest.writeString(this.guestUid);
        dest.writeTypedArray(this.fields, flags);
        dest.writeTypedArray(this.extras, flags);
        // A null state is written as -1 so the reader below can tell it apart from the ordinal of
        // CREATED, which is 0.
        dest.writeInt(this.state == null ? -1 : this.state.ordinal());
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; the template and the two
     * flags come back as null and false.
     */
    protected Proposition(Parcel in) {
        this.id = in.readString();
        this.parentId = in.readInt();
        this.guestUid = in.readString();
        this.fields = in.createTypedArray(KeyValuePair.CREATOR);
        this.extras = in.createTypedArray(KeyValuePair.CREATOR);
        int tmpState = in.readInt();
        this.state = tmpState == -1 ? null : State.values()[tmpState];
    }
}
