/*
 * Immutable event carrying the uploaded media, its optional metadata and the upload status; all
 * three are fixed in the constructor and only read back through the accessors.
 */
package com.lanmezo.universal.media;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.midanex.sdk.event.Event;

/**
 * Posted at each step of a media upload; metadata is null when the media could not be parsed.
 */
public class MediaUploadEvent extends Event {
    @NonNull
    private final Media media;
    @Nullable
    private final Metadata metadata;
    @NonNull
    private final Status status;

    public MediaUploadEvent(@NonNull Media media, @Nullable Metadata metadata, @NonNull Status status) {
        this.media = media;
        this.metadata = metadata;
        this.status = status;
    }

    @NonNull
    public Media media() {
        return media;
    }

    /**
     * Callers must check for null here, unlike with media() and status().
     */
    @Nullable
    public Metadata metadata() {
        return metadata;
    }

    @NonNull
    public Status status() {
        return status;
    }

    @Override
    public String toString() {
        // A null metadata prints as the word null through string concatenation rather than
        // failing.
        return "MediaUploadEvent{" +
                "media=" + media +
                ", metadata=" + metadata +
                ", status=" + status +
                '}';
    }

    public enum Status {UPLOADING, CANCELLED, FAILURE, SUCCESS, RESCHEDULED}
}
