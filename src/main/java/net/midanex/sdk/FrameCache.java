package net.midanex.sdk;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.util.LruCache;

import net.midanex.sdk.util.Logger;

/**
 * LRU cache of frames keyed by frame key; the size is counted in entries, since sizeOf is not
 * overridden.
 */
@Keep
public class FrameCache extends LruCache<Integer, Frame> {

    private static final Logger log = Logger.CACHE;

    /**
     * The key of the most recently accessed frame
     *
     * @see #lastFrame()
     */
    @Nullable
    private Integer lastKey;

    /**
     * cacheSize is the maximum number of frames kept; the least recently used frame is evicted
     * past it.
     */
    public FrameCache(int cacheSize) {
        super(cacheSize);
    }

    /**
     * Get entry from cache at {@code frameId} if exists else will be created.
     *
     * @param frameId the frame identifier
     * @param width the width of this frame
     * @param height the height of this frame
     * @return the {@link Frame} at {@code frameId} this method will <i>never</i> return null
     */
    @Keep
    public synchronized Frame acquire(int frameId, int width, int height) {
        // id 4096 is stored under the active speaker key
        Integer key = frameId == 4096 ? Frame.MAIN_SPEAKER_PID : frameId;

        // lastKey is recorded before the lookup, so lastFrame follows the latest acquire even if
        // that frame is later evicted.
        lastKey = key;
        Frame f = get(key);

        if (f == null) {
            // create the new frame
            f = Frame.create(key, width, height);
            // Only a cache miss creates a bitmap; hits of the same size reuse the existing buffer
            // with no allocation.
            log.d(f + " created");
            // cache it
            put(key, f);

        } else if (f.bitmap.getWidth() != width || f.bitmap.getHeight() != height) {
            // resize the frame buffer
            f.resizeBitmap(width, height);
            log.d(f + " resized");
        }

        return f;
    }

    /**
     * Recycle bitmap of removed entries
     */
    @Override
    protected void entryRemoved(boolean evicted, Integer key, Frame oldValue, Frame newValue) {
        // Runs for eviction, remove, replacement by put and evictAll; in every case the old bitmap
        // is recycled below, so a removed Frame must not be drawn afterwards.
        super.entryRemoved(evicted, key, oldValue, newValue);

        if (newValue != null) {
            if (log.d) log.d("%s replaced by %s", String.valueOf(oldValue), String.valueOf(newValue));
        }
        else if (log.d) log.d("%s removed", String.valueOf(oldValue));

        // recycle old bitmap
        oldValue.bitmap.recycle();
    }

    /**
     * Clean up the cache
     */
    synchronized void teardown() {
        log.d("teardown()");
        // Evicting every entry recycles every cached bitmap through entryRemoved.
        evictAll();
        lastKey = null;
        log.d(dump());
    }

    private synchronized String dump() {
        return toString() + " size: " + size();
    }

    /**
     * Get the most recently acquired frame
     *
     * @return {@link Frame} instance can be null if no frames was ever put in the cache
     * @see #lastKey
     * @see #acquire(int, int, int)
     */
    @Nullable
    public Frame lastFrame() {
        // Returns null once the last frame has been evicted or removed, even though lastKey is
        // still set.
        return lastKey != null ? get(lastKey) : null;
    }
}
