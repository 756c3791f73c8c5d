package net.midanex.sdk;

import android.graphics.Bitmap;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

/**
 * Model that contains video/screenshare frame and its related metadata
 */
@Keep
public class Frame {

    /**
     * The pid of the frame that shows the active speaker.
     */
    @Keep
    public static final int MAIN_SPEAKER_PID = -1;
    /**
     * The id of this frame
     */
    @NonNull
    public final Integer id;
    /**
     * The id of the participant the frame belongs to
     */
    public final int pid;
    /**
     * The frame bitmap
     */
    @Keep
    @NonNull
    public Bitmap bitmap;

    /**
     * Creates a new {@code Frame} instance.
     *
     * @param id The id of this frame, also used as pid
     * @param bitmap The bitmap
     */
    public Frame(@NonNull Integer id, @NonNull Bitmap bitmap) {
        // id and pid are always equal for frames built here, so a frame stored under the active
        // speaker key also carries pid -1.
        this.id = id;
        this.pid = id;
        this.bitmap = bitmap;
    }

    /**
     * Creates a frame with a bitmap of the given {@code width} and {@code height}.
     *
     * @param id The id of this frame
     * @param width The width of the {@link Frame} bitmap
     * @param height The height of the {@link Frame} bitmap
     * @return The frame instance
     */
    public static Frame create(Integer id, int width, int height) {
        return new Frame(id, createBitmap(width, height));
    }

    /**
     * Creates and returns a {@link Bitmap} which its dimensions match the given {@code width} and
     * {@code height}. The bitmap is created with {@link Bitmap.Config#ARGB_8888 ARGB_8888} configuration
     * and the {@link Bitmap#setHasAlpha(boolean) hasAlpha} flag set to {@code false}.
     *
     * @param width The width of the bitmap
     * @param height The height of the bitmap
     * @return A new bitmap ready to draw onto
     */
    private static Bitmap createBitmap(int width, int height) {
        // ARGB_8888 uses 4 bytes per pixel: a 640x480 frame takes 1,228,800 bytes.
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // frames are opaque
        bitmap.setHasAlpha(false);

        return bitmap;
    }

    /**
     * Resize the frame bitmap to {@code width} and {@code height} spec.
     *
     * @param width The target width in pixels
     * @param height The target height in pixels
     */
    public void resizeBitmap(int width, int height) {
        // recycle old bitmap
        this.bitmap.recycle();
        // create a new bitmap of the target size
        this.bitmap = createBitmap(width, height);
    }

    @SuppressWarnings("StringBuilderReplaceableByString")
    @Override
    public String toString() {
        // Reads the bitmap size, so calling this after the bitmap was recycled depends on Bitmap
        // allowing size queries on recycled bitmaps.
        return new StringBuilder()
                .append("Frame{")
                .append("id=")
                .append(this.id)
                .append(", pid=")
                .append(this.pid)
                .append(", bitmap=")
                .append(this.bitmap.getWidth())
                .append('x')
                .append(this.bitmap.getHeight())
                .append('}')
                .toString();
    }
}
