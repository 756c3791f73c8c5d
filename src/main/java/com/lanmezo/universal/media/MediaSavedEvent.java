/*
 * Immutable event pairing a saved media with its metadata; both are fixed in the constructor and
 * only read back through the accessors.
 */
package com.lanmezo.universal.media;

import android.support.annotation.NonNull;

import net.midanex.sdk.event.Event;

/**
 * Posted when a picture taken during a call has been saved with its metadata.
 */
public class MediaSavedEvent extends Event {
    @NonNull
    private final Media media;
    @NonNull
    private final Metadata metadata;

    public MediaSavedEvent(@NonNull Media media, @NonNull Metadata metadata) {
        this.media = media;
        this.metadata = metadata;
    }

    @NonNull
    public Media media() {
        return media;
    }

    @NonNull
    public Metadata metadata() {
        return metadata;
    }

    @Override
    public String toString() {
        // Builds a one-line form from the media's and the metadata's own toString output.
        return "MediaSavedEvent{" +
                "media=" + media +
                ", metadata=" + metadata +
                '}';
    }
}
