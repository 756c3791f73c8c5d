package net.midanex.sdk;

import android.support.annotation.NonNull;

import net.midanex.sdk.util.Logger;

/**
 * Fetches video and screenshare frames from the engine.
 */
public final class FrameFetcher {

    private static final Logger log = Logger.FRAME_FETCHER;

    /**
     * Video and Screenshare frame cache size
     */
    private static final int VIDEO_CACHE_SIZE = 5;
    /**
     * Only one screenshare frame is cached; acquiring a different key evicts and recycles the
     * previous one.
     */
    private static final int SCREENSHARE_CACHE_SIZE = 1;

    /**
     * Flag indicating whether this instance was taken down or not
     */
    private volatile boolean isTeardown;

    @NonNull
    final FrameCache videoFrameCache = new FrameCache(VIDEO_CACHE_SIZE);

    @NonNull
    final FrameCache screenshareFrameCache = new FrameCache(SCREENSHARE_CACHE_SIZE);

    @NonNull
    private final FrameFetcherThread.VideoFrameFetcherThread video;
    @NonNull
    private final FrameFetcherThread.ScreenshareFrameFetcherThread share;

    /**
     * Creates a new {@code FrameFetcher} instance for the given {@code call}.
     *
     * @param call The call to fetch frames for
     */
    FrameFetcher(@NonNull Call call) {
        // The fetcher threads start in their constructors, so they are running, paused, from here
        // on.
        this.video = new FrameFetcherThread.VideoFrameFetcherThread(call, videoFrameCache);
        this.share = new FrameFetcherThread.ScreenshareFrameFetcherThread(call, screenshareFrameCache);
    }

    void startVideo() {
        if (ensureNotTeardown()) video.doResume();
    }

    void stopVideo() {
        if (ensureNotTeardown()) video.doPause();
    }

    void startShare() {
        if (ensureNotTeardown()) share.doResume();
    }

    void stopShare() {
        if (ensureNotTeardown()) share.doPause();
    }

    /**
     * Checks that this instance was not taken down
     *
     * @return {@code false} if the receiver is taken down, {@code true} otherwise
     */
    private boolean ensureNotTeardown() {
        if (isTeardown) {
            log.i("FrameFetcher must not be [teardown]");
            return false;
        }

        return true;
    }

    /**
     * Stop running thread and clean up frame cache
     */
    void teardown() {
        // Set first so that start and stop calls made during teardown are ignored.
        this.isTeardown = true;

        // stop & destroy the threads
        video.teardown();
        share.teardown();
        // The threads are waited for before the caches are emptied, so no fetch in flight writes
        // or dispatches a recycled bitmap.
        try {
            video.join();
            share.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // clean up frame cache
        videoFrameCache.teardown();
        screenshareFrameCache.teardown();
    }
}
