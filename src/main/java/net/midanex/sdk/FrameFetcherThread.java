/*
 * Runs a background loop that repeatedly has the native engine fill one frame from a shared
 * FrameCache and hands it to a consumer, with a pause flag that decides whether the loop fetches
 * or blocks. doResume sets isRunning and wakes the loop, while doPause only clears the flag, so
 * the loop blocks on its next pass. teardown sets both flags and interrupts, so the loop exits
 * once it next checks them or an interrupt reaches a wait or sleep. Subclasses start themselves in
 * their constructors and supply fetchAndDispatch, which picks the consumer for each frame.
 */
package net.midanex.sdk;

import android.support.annotation.NonNull;

import net.midanex.sdk.util.Logger;

public abstract class FrameFetcherThread extends Thread {

    private static final Logger log = Logger.ENGINE;

    /**
     * Milliseconds slept after the engine returns no frame, so an empty source is not polled in a
     * tight loop.
     */
    private static final int SLEEP_TIMEOUT = 50;

    private final Object lock = new Object();

    private volatile boolean teardown;

    @NonNull
    final Call call;

    @NonNull
    final FrameCache cache;

    volatile boolean isRunning;

    FrameFetcherThread(@NonNull String name, @NonNull Call call, @NonNull FrameCache cache) {
        super(name);
        this.call = call;
        this.cache = cache;
        this.isRunning = false;
    }

    void doResume() {
        log.d("doResume(" + getName() + ")");

        // The flag is written before the lock is taken, and the loop rechecks it while holding the
        // lock, so a resume that lands between the loop's first check and its wait is not lost.
        if (!isRunning) {
            this.isRunning = true;
            synchronized (lock) {
                //noinspection NakedNotify
                lock.notify();
            }
        }
    }

    void doPause() {
        log.d("doPause(" + getName() + ")");

        // No notify is needed: a fetch already under way finishes, and the isRunning check after
        // the fetch stops its frame from being dispatched.
        if (isRunning) {
            this.isRunning = false;
        }
    }

    void teardown() {
        log.d("teardown(" + getName() + ")");
        this.isRunning = false;
        this.teardown = true;

        // interrupt this thread if it is waiting or sleeping
        this.interrupt();
    }

    @Override
    public void run() {
        // A new thread starts with isRunning false, so it parks here until the first doResume.
        while (!Thread.currentThread().isInterrupted() && !this.teardown) {
            if (!isRunning) {
                try {
                    synchronized (lock) {
                        // Rechecked under the lock because doResume may have set the flag after
                        // the unlocked check.
                        if (!isRunning) {
                            lock.wait();
                        }
                    }
                } catch (InterruptedException ignored) {
                    log.i(getName() + " interrupted [paused]");
                    // Catching InterruptedException clears the interrupt status, so the loop
                    // condition would not see it; breaking is what ends the thread.
                    break;
                }
            }

            try {
                fetchAndDispatch();
            } catch (InterruptedException ignored) {
                log.i(getName() + " interrupted [active]");
                break;
            }
        }
    }

    protected abstract void fetchAndDispatch() throws InterruptedException;

    public static class ScreenshareFrameFetcherThread extends FrameFetcherThread {

        public ScreenshareFrameFetcherThread(@NonNull Call call, @NonNull FrameCache cache) {
            super("ScreenshareFrameFetcherThread", call, cache);
            log.d("new ScreenshareFrameFetcherThread()");
            // Screenshare frames
            setPriority(Thread.MIN_PRIORITY);
            start();
        }

        @Override
        protected void fetchAndDispatch() throws InterruptedException {
            // fetch one screen frame
            final Frame frame = Jni.nCallGetShareFrame(cache);

            // Checked after the native call because a pause can arrive while it blocks; the frame
            // is then left undispatched.
            if (!isRunning) {
                log.i("Screenshare fetcher Thread is [paused]");
                return;
            }

            if (frame == null) {
                // ignore this frame and delay
                log.i("Fetched screenshare frame is [null]");
                // An interrupt here surfaces as InterruptedException, which run treats as the
                // signal to exit.
                Thread.sleep(SLEEP_TIMEOUT);
                return;
            }

            // resolve screenshare consumer object
            final ScreenshareConsumer consumer = call.screenshare().consumer();

            if (consumer == null) {
                log.i("Fetched screenshare frame but [ScreenshareConsumer] is null");
            }
            else if (!consumer.isStarted()) {
                log.w("Fetched screenshare frame but [ScreenshareConsumer] is not started");
            }
            else {
                consumer.onFrame(frame);
            }
        }
    }

    public static class VideoFrameFetcherThread extends FrameFetcherThread {

        public VideoFrameFetcherThread(@NonNull Call call, @NonNull FrameCache cache) {
            super("VideoFrameFetcherThread", call, cache);
            log.d("new VideoFrameFetcherThread()");
            // Video frames
            setPriority(Thread.NORM_PRIORITY);
            start();
        }

        @Override
        protected void fetchAndDispatch() throws InterruptedException {
            // fetch one camera frame
            final Frame frame = Jni.nCallGetVideoFrame(cache);

            if (!isRunning) {
                log.i("Video fetcher Thread is [paused]");
                return;
            }

            if (frame == null) {
                // ignore this frame and delay
                log.i("Fetched video frame is [null]");
                Thread.sleep(SLEEP_TIMEOUT);
                return;
            }

            // resolve video consumer object
            final Participant participant;

            if (call.isConference()) {
                // The cache stores frame id 4096 under MAIN_SPEAKER_PID, so such frames go to
                // whoever is the current active speaker.
                if (frame.pid == Frame.MAIN_SPEAKER_PID) {
                    participant = call.conference().activeSpeaker(); // can be null
                }
                else participant = call.conference().participant(frame.pid);
            }
            else {
                participant = call.participant();
            }

            if (participant == null) {
                log.w("Fetched video frame but [Participant " + frame.id + "] is null");
                return;
            }

            final VideoConsumer consumer = participant.videoConsumer();

            if (consumer == null) {
                if (log.i) log.i("Fetched video frame but [VideoConsumer of participant "
                        + frame.id + "] is null");
                return;
            }

            // Removing the entry makes FrameCache.entryRemoved recycle its bitmap, so the next
            // acquire for this id creates a fresh frame.
            if (!participant.isSendingVideo()) {
                // drop frame
                log.w("Fetched video frame but [Participant " + frame.id
                        + "] is not sending video -> dropping frame");
                // remove this frame from cache
                cache.remove(frame.id);
                return;
            }

            // The frame stays cached here, so a later fetch reuses its bitmap once the consumer
            // starts.
            if (!consumer.isStarted()) {
                log.w("Fetched video frame but [" + getClass().getName() + "@"
                        + Integer.toHexString(hashCode()) + " of participant " + frame.id
                        + "] is not started");
                return;
            }

            // all checks are fine so pass the frame
            consumer.onFrame(frame);
        }
    }
}
