/*
 * Holds the texts of a consent prompt plus a status that starts as PENDING. Builder supplies the
 * id and the optional texts. accept() and refuse() change the status and post a ConsentResultEvent
 * on the Rtcc bus, so listeners learn the user's answer. Parcelable support lets a Consent pass
 * between Android components; the parcel constructor and writeToParcel must keep the same field
 * order.
 */
package com.lanmezo.universal.consent;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanmezo.universal.util.Trace;

import net.midanex.sdk.Rtcc;

final public class Consent implements Parcelable {
    private final int id;
    @Nullable
    private final String title;
    @Nullable
    private final String message;
    @Nullable
    private final String termsLabel;
    @Nullable
    private final String termsUrl;
    @Nullable
    private final String positiveButton;
    @Nullable
    private final String negativeButton;
    /**
     * The only mutable field. Only accept() and refuse() change it; the parcel constructor
     * restores it.
     */
    @NonNull
    private Status status = Status.PENDING;

    private Consent(int id, @Nullable String title, @Nullable String message, @Nullable String termsLabel, @Nullable String termsUrl, @Nullable String positiveButton, @Nullable String negativeButton) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.termsLabel = termsLabel;
        this.termsUrl = termsUrl;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
    }

    /**
     * The read order must match writeToParcel exactly: id, title, message, positiveButton,
     * negativeButton, termsLabel, termsUrl, then the status ordinal. This differs from the private
     * constructor's argument order.
     */
    protected Consent(Parcel in) {
        id = in.readInt();
        title = in.readString();
        message = in.readString();
        positiveButton = in.readString();
        negativeButton = in.readString();
        termsLabel = in.readString();
        termsUrl = in.readString();
        final int statusIndex = in.readInt();
        // -1 maps to PENDING; any other value indexes Status.values(), so 1 becomes ACCEPTED and 2
        // becomes REFUSED.
        status = statusIndex == -1 ? Status.PENDING : Status.values()[statusIndex];
    }

    public int id() {
        return id;
    }

    public String title() {
        return title;
    }

    public String message() {
        return message;
    }

    public String termsLabel() {
        return termsLabel;
    }

    public String termsUrl() {
        return termsUrl;
    }

    public String positiveButton() {
        return positiveButton;
    }

    public String negativeButton() {
        return negativeButton;
    }

    public boolean isPending() {
        return status == Status.PENDING;
    }

    /**
     * Only logs a warning when the consent is already decided, then overwrites the status and
     * posts again. Accepting after a refusal therefore flips the status and sends a second event.
     */
    public synchronized void accept() {
        if (status != Status.PENDING) {
            Trace.w("Consent already accepted or refused!");
        }
        status = Status.ACCEPTED;
        Rtcc.instance().bus().post(new ConsentResultEvent(this));
    }

    public boolean isAccepted() {
        return status == Status.ACCEPTED;
    }

    /**
     * Same flow as accept(): a repeated or contradicting call warns, still sets REFUSED, and posts
     * another ConsentResultEvent.
     */
    public synchronized void refuse() {
        if (status != Status.PENDING) {
            Trace.w("Consent already accepted or refused!");
        }
        status = Status.REFUSED;
        Rtcc.instance().bus().post(new ConsentResultEvent(this));
    }

    public boolean isRefused() {
        return status == Status.REFUSED;
    }

    @NonNull
    public Status status() {
        return status;
    }

    @Override
    public String toString() {
        return "Consent{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", positiveButton='" + positiveButton + '\'' +
                ", negativeButton='" + negativeButton + '\'' +
                ", termsLabel='" + termsLabel + '\'' +
                ", termsUrl='" + termsUrl + '\'' +
                ", status=" + status +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(positiveButton);
        dest.writeString(negativeButton);
        dest.writeString(termsLabel);
        dest.writeString(termsUrl);
        // Writes the ordinal, so the declaration order of Status is part of the parcel format;
        // reordering the enum changes how parcelled values read back.
        dest.writeInt(status.ordinal());
    }

    public static final Parcelable.Creator<Consent> CREATOR = new Parcelable.Creator<Consent>() {
        @Override
        public Consent createFromParcel(Parcel source) {
            return new Consent(source);
        }

        @Override
        public Consent[] newArray(int size) {
            return new Consent[size];
        }
    };

    /**
     * The order matters: ordinals 0, 1 and 2 are written to parcels and read back by index.
     */
    public enum Status {PENDING, ACCEPTED, REFUSED}

    /**
     * Only id is required; any text left unset stays null in the built Consent, whose status
     * starts as PENDING.
     */
    public static final class Builder {
        private final int id;
        private String title;
        private String message;
        private String termsLabel;
        private String termsUrl;
        private String positiveButton;
        private String negativeButton;

        public Builder(int id) {
            this.id = id;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder termsLabel(String termsLabel) {
            this.termsLabel = termsLabel;
            return this;
        }

        public Builder termsUrl(String termsUrl) {
            this.termsUrl = termsUrl;
            return this;
        }

        public Builder positiveButton(String positiveButton) {
            this.positiveButton = positiveButton;
            return this;
        }

        public Builder negativeButton(String negativeButton) {
            this.negativeButton = negativeButton;
            return this;
        }

        public Consent build() {
            return new Consent(id, title, message, termsLabel, termsUrl, positiveButton, negativeButton);
        }
    }
}
