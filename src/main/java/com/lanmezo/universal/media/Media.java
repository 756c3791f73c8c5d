/*
 * Media pairs one image file with its metadata file so that the two can be deleted or moved
 * together. The image size is read once, in the constructor, so lengthInBytes stays fixed even if
 * the file later changes or is removed. Equality and hashing use only the two file paths. delete
 * and moveTo try both files whatever happens to the first, and report true only when both
 * operations succeeded.
 */
package com.lanmezo.universal.media;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.lanmezo.universal.internal.util.Util;

import java.io.File;

/**
 * This class is a POJO for a media saved on the disk.
 * It is considered to be a pair of two files:
 * the image and the {@link Metadata} file saved by the library.
 */
public class Media {
    @NonNull
    private final File image;
    @NonNull
    private final File metadata;

    private final long lengthInBytes;

    public Media(@NonNull final File image,
                 @NonNull final File metadata) {
        this.image = image;
        this.metadata = metadata;
        // File.length returns 0 for a file that does not exist, so a Media built for a missing
        // image reports zero bytes.
        this.lengthInBytes = image.length();
    }

    @WorkerThread
    public boolean delete() {
        // Both deletions run even when the first fails, so a false result can mean that one file
        // is gone and the other remains.
        final boolean imageDeleted = image.delete();
        final boolean metadataDeleted = metadata.delete();
        return imageDeleted && metadataDeleted;
    }

    @WorkerThread
    public boolean moveTo(@NonNull final File target) {
        // Each file keeps its own name, so target is expected to be a directory, and a false
        // result may leave the pair split between the two folders.
        final boolean imageMoved = image.renameTo(new File(target, image.getName()));
        final boolean metadataMoved = metadata.renameTo(new File(target, metadata.getName()));
        return imageMoved && metadataMoved;
    }

    @NonNull
    public File image() {
        return image;
    }


    @NonNull
    public File metadata() {
        return metadata;
    }

    public long lengthInBytes() {
        return lengthInBytes;
    }

    @Override
    public boolean equals(final Object o) {
        boolean result = true;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            final Media media = (Media) o;
            // lengthInBytes is ignored, so two Media objects built for the same paths are equal
            // even if their sizes were read at different times.
            if (!image.equals(media.image)) {
                result = false;
            } else {
                result = metadata.equals(media.metadata);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = image.hashCode();
        // This combines the same two fields that equals compares, which keeps hashCode consistent
        // with equals.
        result = 31 * result + metadata.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Media{" +
                "image=" + image +
                ", metadata=" + metadata +
                ", lengthInBytes=" + Util.bytes2size(lengthInBytes) +
                '}';
    }
}
