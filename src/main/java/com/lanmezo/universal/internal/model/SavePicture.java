/*
 * Describes how a saved picture is handled. Export says where it goes and Extension says its image
 * format. Each is parsed from a lowercase string and falls back to a default when the string does
 * not match. The object is passed between Android components as a Parcelable whose parcel holds
 * only the two enum ordinals, export first, then extension.
 */
package com.lanmezo.universal.internal.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class SavePicture implements Parcelable {

    public enum Export {

        LOCAL,
        CLOUD;

        static Export DEFAULT = LOCAL;

        /**
         * Matching is exact and case-sensitive. "cloud" gives CLOUD, while "Cloud", null or any
         * unknown text falls back to DEFAULT, which is LOCAL. Null is first turned into "" because
         * a switch on a null String throws.
         */
        @NonNull
        public static Export parse(@Nullable String value) {
            if (value == null) {
                value = "";
            }
            final Export export;
            switch (value) {
                case "local":
                    export = LOCAL;
                    break;
                case "cloud":
                    export = CLOUD;
                    break;
                default:
                    export = DEFAULT;
                    break;
            }
            return export;
        }
    }

    public enum Extension {
        PNG,
        JPG;

        static Extension DEFAULT = PNG;

        /**
         * Both "jpg" and "jpeg" map to JPG. For example, "JPEG" matches no case and yields
         * DEFAULT, which is PNG, and so do null and the empty string.
         */
        @NonNull
        public static Extension parse(@Nullable String value) {
            if (value == null) {
                value = "";
            }
            final Extension extension;
            switch (value) {
                case "png":
                    extension = PNG;
                    break;
                case "jpg":
                case "jpeg":
                    extension = JPG;
                    break;
                default:
                    extension = DEFAULT;
                    break;
            }
            return extension;
        }

    }

    @NonNull
    public final Export export;

    @NonNull
    public final Extension extension;

    public SavePicture(@NonNull Export export, @NonNull Extension extension) {
        this.export = export;
        this.extension = extension;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.export.ordinal());
        dest.writeInt(this.extension.ordinal());
    }

    /**
     * Reads the two ints in the order writeToParcel wrote them. A value of -1 maps to the enum's
     * DEFAULT, and any other value is used as an index into values(). Reordering the enum
     * constants therefore changes what a parcelled ordinal means.
     */
    protected SavePicture(Parcel in) {
        final int tmpExport = in.readInt();
        this.export = tmpExport == -1 ? Export.DEFAULT : Export.values()[tmpExport];
        final int tmpExtension = in.readInt();
        this.extension = tmpExtension == -1 ? Extension.DEFAULT : Extension.values()[tmpExtension];
    }

    public static final Creator<SavePicture> CREATOR = new Creator<SavePicture>() {
        @Override
        public SavePicture createFromParcel(Parcel source) {
            return new SavePicture(source);
        }

        @Override
        public SavePicture[] newArray(int size) {
            return new SavePicture[size];
        }
    };
}
