/*
 * Metadata holds the values saved alongside each picture and is written to and read from the .meta
 * file as JSON through Gson, using the SerializedName keys. create fills it from the active call,
 * the configuration, the use case and the SavePicture settings, and stamps it with the current
 * wall-clock time, which MediaStorage then uses as the file base name. storage and extension are
 * mapped from SavePicture with LOCAL and PNG as fallbacks. Their getters apply the same fallbacks
 * when the parsed JSON lacked those keys or held unknown values.
 */
package com.lanmezo.universal.media;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.lanmezo.universal.internal.api.reference.Reference;
import com.lanmezo.universal.internal.model.SavePicture;
import com.lanmezo.universal.model.Configuration;

import net.midanex.sdk.Call;

/**
 * This model class is representing domain values associated to the saved picture.
 */
public class Metadata {

    /**
     * The JSON keys, not the field names, fix the file format: renaming a field is harmless, but
     * changing a key stops files already on disk from being read.
     */
    @SerializedName("usecaseId")
    final int usecaseId;

    @SerializedName("timestamp")
    final long timestamp;

    @SerializedName("timecode")
    final long timecode;

    @SerializedName("reference")
    final String reference;

    @SerializedName("caseReportId")
    final String caseReportId;

    @SerializedName("origin")
    final Origin origin;

    @SerializedName("lat")
    final double lat;

    @SerializedName("lng")
    final double lng;

    /**
     * After parsing this can be null, so it is read through storage(), which substitutes DEFAULT.
     */
    @SerializedName("storage")
    private final Storage storage;

    @SerializedName("extension")
    private final Extension extension;

    private Metadata(final int usecaseId,
                     final long timestamp,
                     final long timecode,
                     final String reference,
                     final String caseReportId,
                     final Origin origin,
                     final double lat,
                     final double lng,
                     final Storage storage,
                     final Extension extension) {
        this.usecaseId = usecaseId;
        this.timestamp = timestamp;
        this.timecode = timecode;
        this.reference = reference;
        this.caseReportId = caseReportId;
        this.origin = origin;
        this.lat = lat;
        this.lng = lng;
        this.storage = storage;
        this.extension = extension;
    }

    /**
     * A single Gson instance is shared; Gson is thread-safe, so concurrent tasks can use it.
     */
    private final static Gson GSON = new Gson();

    static Metadata fromJson(final String json) {
        // Keys missing from the JSON leave fields at null or zero, and enum names Gson cannot map
        // become null, which is why storage() and extension() substitute defaults.
        return GSON.fromJson(json, Metadata.class);
    }

    String toJson() {
        return GSON.toJson(this);
    }

    @Nullable
    public static Metadata create(@NonNull final Call call,
                                  @NonNull final Configuration configuration,
                                  @NonNull final String caseReportId,
                                  @NonNull final Origin origin,
                                  @NonNull final Reference.Usecase usecase,
                                  @NonNull final SavePicture savePicture,
                                  double latitude,
                                  double longitude
    ) {
        // The timestamp is the wall-clock time in milliseconds at creation and becomes the base
        // file name, so two pictures created in the same millisecond share their paths.
        return new Metadata(
                usecase.id,
                System.currentTimeMillis(),
                call.activeDuration(),
                configuration.lanmezo(),
                caseReportId,
                origin,
                latitude,
                longitude,
                parseStorage(savePicture),
                parseExtension(savePicture)
        );
    }

    public enum Origin {
        UNKNOWN,
        CAMERA,
        PHOTO,
        VIDEO,
        PICTURE,
        URL,
    }

    @NonNull
    private static Storage parseStorage(@NonNull final SavePicture savePicture) {
        final Storage storage;
        // The value is copied into this class's own enum so that the stored JSON does not depend
        // on SavePicture's enum; unmatched values become DEFAULT, which is LOCAL.
        switch (savePicture.export) {
            case CLOUD:
                storage = Storage.CLOUD;
                break;
            case LOCAL:
                storage = Storage.LOCAL;
                break;
            default:
                storage = Storage.DEFAULT;
        }
        return storage;
    }

    public enum Storage {
        CLOUD, LOCAL;
        /**
         * DEFAULT is a static field, not an enum constant, so it never appears as a separate value
         * in the JSON; it simply refers to LOCAL.
         */
        static Storage DEFAULT = LOCAL;
    }

    @NonNull
    private static Extension parseExtension(@NonNull final SavePicture savePicture) {
        final Extension extension;
        switch (savePicture.extension) {
            case PNG:
                extension = Extension.PNG;
                break;
            case JPG:
                extension = Extension.JPG;
                break;
            default:
                extension = Extension.DEFAULT;
        }
        return extension;
    }

    public enum Extension {
        PNG, JPG;
        /**
         * Like Storage.DEFAULT, this field refers to PNG rather than defining a new constant.
         */
        static Extension DEFAULT = PNG;
    }

    public int usecaseId() {
        return usecaseId;
    }

    public long timestamp() {
        return timestamp;
    }

    public long timecode() {
        return timecode;
    }

    public String reference() {
        return reference;
    }

    public String caseReportId() {
        return caseReportId;
    }

    public Origin origin() {
        return origin;
    }

    public double latitude() {
        return lat;
    }

    public double longitude() {
        return lng;
    }

    @NonNull
    public Storage storage() {
        // This covers files written without a storage key, or with a name Gson could not map to a
        // constant.
        return storage != null ? storage : Storage.DEFAULT;
    }

    @NonNull
    public Extension extension() {
        // PNG is the fallback here as well, so a metadata file without an extension key pairs with
        // the .png naming used by MediaStorage.
        return extension != null ? extension : Extension.DEFAULT;
    }

}
