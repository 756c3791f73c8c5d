package net.midanex.sdk;

import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import net.midanex.sdk.event.call.ScreenshareEvent;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Logger;

/**
 * Provides {@link Call} screenShare operation functionality like send/receive and pointer manipulation.
 */
public class ScreenshareModule {

    private static final Logger log = Logger.SCREEN_SHARE;

    private final AtomicBoolean isSending = new AtomicBoolean(false);
    private final AtomicBoolean isReceiving = new AtomicBoolean(false);
    @NonNull
    private final Call call;
    @NonNull
    private final Rtcc rtcc;
    @NonNull
    private final Native nativeInterface;
    @NonNull
    private final FrameFetcher frameFetcher;
    @NonNull
    private WeakReference<ScreenshareProducer> producerReference = new WeakReference<>(null);
    @NonNull
    private WeakReference<ScreenshareConsumer> consumerReference = new WeakReference<>(null);
    @NonNull
    private WeakReference<PointerReceiver> pointerReceiverReference = new WeakReference<>(null);
    private boolean isTeardown;

    ScreenshareModule(@NonNull final Rtcc rtcc, @NonNull final Call call, @NonNull final Native nativeInterface, @NonNull final FrameFetcher frameFetcher) {
        this.rtcc = rtcc;
        this.call = call;
        this.nativeInterface = nativeInterface;
        this.frameFetcher = frameFetcher;
    }

    /**
     * Returns the parent instance of {@link Rtcc}.
     *
     * @return the root reference for this session
     */
    @NonNull
    public Rtcc rtcc() {
        return rtcc;
    }

    synchronized void updateSendingStatus(final boolean sending) {
        if (isTeardown) {
            return;
        }
        // compareAndSet makes a repeated report of the same sending state a no-op, so callbacks
        // and events fire only on an actual change.
        if (isSending.compareAndSet(!sending, sending)) {
            final ScreenshareProducer producer = producerReference.get();
            if (producer != null) {
                if (sending) {
                    producer.onStart();
                } else {
                    producer.onStop();
                }
            }
            // The event carries both flags as read after the change, so a listener sees the
            // combined sending and receiving state.
            rtcc.bus.post(new ScreenshareEvent(call, isSending.get(), isReceiving.get()));
        }
    }

    synchronized void updateReceivingStatus(final boolean receiving) {
        if (isTeardown) {
            return;
        }
        // Same edge detection as for sending: only a real change of receiving state starts or
        // stops fetching and posts an event.
        if (isReceiving.compareAndSet(!receiving, receiving)) {
            if (receiving) {
                // Frame fetching is started or stopped even when no consumer is bound, so frames
                // can be cached for one bound later.
                frameFetcher.startShare();
            } else {
                frameFetcher.stopShare();
            }
            final ScreenshareConsumer consumer = consumerReference.get();
            if (consumer != null) {
                if (receiving) {
                    consumer.onStart();
                } else {
                    consumer.onStop();
                    // The cached frame is dropped only when a consumer exists to be stopped; with
                    // no consumer bound it is kept.
                    call.frameFetcher.screenshareFrameCache.teardown();
                }
            }
            rtcc.bus.post(new ScreenshareEvent(call, isSending.get(), isReceiving.get()));
        }
    }

    /**
     * Start to send a screenShare session for this {@link Call}.
     */
    public void start() {
        log.d("start()");
        if (!ensureNotTeardown() || !Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) || !Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE)) {
            return;
        }

        // These checks only log; the start command is sent even when already sending or receiving.
        if (isReceiving.get()) {
            log.i("Call must not be [receiving] screenshare");
        }
        if (isSending.get()) {
            log.i("Call is already [sending] screenshare");
        }
        call.nativeInterface.control(Call.Control.STARTSHARE, call.id);
    }

    /**
     * Stop to send a screenShare session for this {@link Call}.
     */
    public void stop() {
        log.d("stop()");
        if (!ensureNotTeardown() || !Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) || !Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE)) {
            return;
        }

        // Logged only; the stop command is still sent when not sending.
        if (!isSending.get()) {
            log.i("Call must be [sending] screenshare");
        }
        call.nativeInterface.control(Call.Control.STOPSHARE, call.id);
    }

    /**
     * Whether the current {@link Call} is already receiving an active {@link ScreenshareModule} session.
     *
     * @return if the call is already receiving a {@link ScreenshareModule} session
     */
    public boolean isReceiving() {
        return isReceiving.get();
    }

    /**
     * Whether the current {@link Call} is already sending an active {@link ScreenshareModule} session.
     *
     * @return if the call is already sending a {@link ScreenshareModule} session
     */
    public boolean isSending() {
        return isSending.get();
    }

    /**
     * Assign a {@link ScreenshareProducer} for this {@link Call}. The producer will
     * then be paired with this {@link Call}'s screenshare sink in the
     * {@code onBind} callback. An existing
     * {@link ScreenshareProducer} already bound will be teardown. Pass {@code null} to
     * just unbind the current {@link ScreenshareProducer}.
     *
     * @param producer the {@link ScreenshareProducer} to be assigned
     */
    public void producer(@Nullable final ScreenshareProducer producer) {
        if (log.d) {
            log.d("producer(%s)", String.valueOf(producer));
        }

        // Rebinding the same producer is a no-op, so it does not get an unbind and rebind cycle.
        if (!ensureNotTeardown() || producerReference.get() == producer) {
            return;
        }

        // The old producer is stopped and unbound before the new one is bound, so two producers
        // are never bound at once.
        teardownProducer();

        if (producer != null) {
            producer.onBind(call, call.screenshareSink);
            // A producer bound mid-share is started at once, since the change that would start it
            // has already happened.
            if (isSending.get()) {
                producer.onStart();
            }
            // Held weakly: if the caller drops its own reference, the producer silently stops
            // receiving callbacks.
            producerReference = new WeakReference<>(producer);
        }
    }

    /**
     * Gets the current {@link ScreenshareProducer} owned by this {@link ScreenshareModule}.
     *
     * @return bound {@link ScreenshareProducer}
     */
    @Nullable
    public ScreenshareProducer producer() {
        return producerReference.get();
    }

    /**
     * Releases the current {@link ScreenshareProducer} owned by this {@link ScreenshareModule}.
     */
    public void releaseProducer() {
        log.d("releaseProducer()");

        teardownProducer();
    }

    /**
     * Assign a {@link ScreenshareConsumer} for this {@link Call}. The consumer will
     * then be paired with this {@link Call} in the
     * {@link ScreenshareConsumer#onBind(Call)} callback. An existing
     * {@link ScreenshareConsumer} already bound will be teardown. Pass {@code null} to
     * just unbind the current {@link ScreenshareConsumer}.
     *
     * @param consumer the {@link ScreenshareConsumer} to be assigned
     */
    public void consumer(@Nullable final ScreenshareConsumer consumer) {
        if (log.d) {
            log.d("consumer(%s)", String.valueOf(consumer));
        }

        // Rebinding the same consumer is a no-op.
        if (!ensureNotTeardown() || consumerReference.get() == consumer) {
            return;
        }

        teardownConsumer();

        if (consumer != null) {
            consumer.onBind(call);
            if (isReceiving.get()) {
                consumer.onStart();
                // A consumer bound during an active share gets the last cached frame right away
                // instead of waiting for the next one.
                final Frame frame = call.frameFetcher.screenshareFrameCache.lastFrame();
                if (frame != null) {
                    consumer.onFrame(frame);
                }
            }
            consumerReference = new WeakReference<>(consumer);
        }
    }

    /**
     * Gets the current {@link ScreenshareConsumer} owned by this {@link ScreenshareModule}.
     *
     * @return bound {@link ScreenshareConsumer}
     */
    @Nullable
    public ScreenshareConsumer consumer() {
        return consumerReference.get();
    }

    /**
     * Releases the current {@link ScreenshareConsumer} owned by this {@link ScreenshareModule}.
     */
    public void releaseConsumer() {
        log.d("releaseConsumer()");

        teardownConsumer();
    }

    /**
     * Sets the {@link PointerReceiver} that will receive a pointer
     * coordinate updates from the remote peer when it moves the pointer.
     *
     * @param receiver the pointer receiver
     */
    public void pointerReceiver(final PointerReceiver receiver) {
        log.d("pointerReceiver(%s)", String.valueOf(receiver));
        // No teardown check and no unbind callback; passing null simply clears the receiver.
        pointerReceiverReference = new WeakReference<>(receiver);
    }

    /**
     * Gets the current {@link PointerReceiver} owned by this {@link ScreenshareModule}.
     *
     * @return bound {@link PointerReceiver}
     */
    public PointerReceiver pointerReceiver() {
        return pointerReceiverReference.get();
    }

    /**
     * Releases the current {@link PointerReceiver} owned by this {@link ScreenshareModule}.
     */
    public void releasePointerReceiver() {
        log.d("releasePointerReceiver()");

        pointerReceiverReference.clear();
    }

    void handlePointer(float x, float y, int flag) {
        // Pointer updates arriving after teardown are dropped.
        if (isTeardown) {
            return;
        }

        final PointerReceiver receiver = pointerReceiverReference.get();
        if (receiver != null) {
            receiver.onPointer(x, y, flag);
        }
    }

    /**
     * Send pointer event.
     *
     * @param x    the pointer x coordinate, ranging from 0 (really left) to 1. (really right),
     *             -1 for not being set.
     * @param y    the pointer y coordinate, ranging from 0 (really top) to 1. (really bottom),
     *             -1 for not being set.
     * @param flag the pointer flag, ranging from 0 to 15.
     */
    public void sendPointer(@FloatRange(from = -1f, to = 1f) final float x, @FloatRange(from = -1f, to = 1f) final float y, @IntRange(from = 0x0, to = 0xf) final int flag) {
        if (log.d) {
            log.d("sendPointer(x=%f, y=%f, flag=%d)", x, y, flag);
        }

        if (!ensureNotTeardown() || !Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) || !Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE)) {
            return;
        }

        // -1 means unset; otherwise the value must lie in 0 to 1, so -0.5 is rejected even though
        // the annotation allows it.
        if (x != -1 && (x > 1 || x < 0)) {
            log.e("[x] must be in the range [-1 | 0 -> 1] but was " + x);
        } else if (y != -1 && (y > 1 || y < 0)) {
            log.e("[y] must be in the range [-1 | 0 -> 1] but was " + y);
        } else if (flag > 0xf || flag < 0x0) {
            log.e("[flag] must be in the range [0 -> 15] but was " + flag);
        } else {
            nativeInterface.sendPointer(x, y, flag);
        }
    }

    private boolean ensureNotTeardown() {
        boolean ok = true;
        if (isTeardown) {
            log.i("ScreenshareModule must not be [teardown]");
            ok = false;
        }
        return ok;
    }

    void teardown() {
        // The flag is set first so status callbacks arriving during teardown are ignored.
        isTeardown = true;

        teardownConsumer();
        teardownProducer();
    }

    private void teardownConsumer() {
        final ScreenshareConsumer consumer = consumerReference.get();
        if (consumer != null) {
            // onStop is called only if the consumer reports itself started, so a consumer never
            // gets a stop without a start.
            if (consumer.isStarted()) {
                consumer.onStop();
            }
            consumer.onUnbind();
            consumerReference.clear();
        }
    }

    private void teardownProducer() {
        final ScreenshareProducer producer = producerReference.get();
        if (producer != null) {
            if (producer.isStarted()) {
                producer.onStop();
            }
            producer.onUnbind();
            producerReference.clear();
        }
    }

    /**
     * A combination of each {@link Profile}'s capture resolution.
     */
    public enum Profile {

        /**
         * Screen resolution : <strong>320x240</strong>.
         */
        QVGA(320, 240),
        /**
         * Screen resolution : <strong>640x480</strong>.
         */
        VGA(640, 480),
        /**
         * Screen resolution : <strong>1280x720</strong>.
         */
        HD_720(1280, 720),
        /**
         * Screen resolution : <strong>1920x1080</strong>.
         */
        HD_1080(1920, 1080);

        /**
         * The larger dimension of the profile resolution.
         */
        public final int high;
        /**
         * The smaller dimension of the profile resolution.
         */
        public final int low;

        /**
         * Width is passed as high and height as low, so high is always the larger dimension for
         * these landscape resolutions.
         */
        Profile(final int high, final int low) {
            this.high = high;
            this.low = low;
        }

        /**
         * Gets the next {@link Profile} in the list,
         * the first item will be returned if the current
         * item is the last one.
         *
         * @return the next {@link Profile}
         */
        @NonNull
        public Profile next() {
            final Profile[] values = Profile.values();
            // Wraps to the first profile: HD_1080 has ordinal 3, (3 + 1) % 4 = 0, giving QVGA.
            return values[(ordinal() + 1) % values.length];
        }

        /**
         * Gets the previous {@link Profile} in the list,
         * the last item will be returned if the current
         * item is the first one.
         *
         * @return the previous {@link Profile}
         */
        @NonNull
        public Profile previous() {
            final Profile[] values = Profile.values();
            // Adding the length keeps the index non-negative: for QVGA, (4 + 0 - 1) % 4 = 3,
            // giving HD_1080.
            return values[(values.length + ordinal() - 1) % values.length];
        }
    }

    /**
     * Pointer receiver for the screenShare related actions.
     */
    public interface PointerReceiver {
        /**
         * Receive pointer event.
         *
         * @param x    the pointer x coordinate, ranging from 0 (really left) to 1. (really right).
         * @param y    the pointer y coordinate, ranging from 0 (really top) to 1. (really bottom)
         * @param flag the pointer flag, ranging from 0 to 15.
         */
        @WorkerThread
        void onPointer(@FloatRange(from = -1f, to = 1f) float x, @FloatRange(from = -1f, to = 1f) float y, @IntRange(from = 0x0, to = 0xf) int flag);
    }

    interface Native {
        Native JNI = new Native() {
            @Override
            public void sendPointer(final float x, final float y, final int flag) {
                Jni.nSendSharePointer(x, y, flag);
            }
        };

        void sendPointer(final float x, final float y, final int flag);
    }
}
