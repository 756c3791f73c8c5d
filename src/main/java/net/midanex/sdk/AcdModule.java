/*
 * Tracks one queue request at a time. request() checks that the Rtcc is CONNECTED and the user
 * REGISTERED, flags any earlier Request as cancelled, creates a new one and passes mask and value
 * to the Native interface. Native callbacks handleQueue and handleReady then fill in the queue
 * position or the ready uid on the current Request and post it on the rtcc bus. cancel() runs the
 * same checks and flags the Request but keeps holding it.
 */
package net.midanex.sdk;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Logger;

public class AcdModule {
    private static final Logger log = Logger.ACD;

    @NonNull
    private final Rtcc rtcc;
    @NonNull
    private final Native nativeInterface;

    @Nullable
    private Request request;

    AcdModule(@NonNull final Rtcc rtcc, @NonNull final Native nativeInterface) {
        this.rtcc = rtcc;
        this.nativeInterface = nativeInterface;
    }

    @NonNull
    public Rtcc rtcc() {
        return this.rtcc;
    }

    @CheckResult
    @Nullable
    public Request get() {
        return this.request;
    }

    @CheckResult
    public boolean request(final long mask, final long value) {
        log.d("request(mask=%d, value=%d)", mask, value);
        if (!Preconditions.enforceRtccStatus(log, this.rtcc, Rtcc.Status.CONNECTED)
                || !Preconditions.enforceUserStatus(log, this.rtcc.user(),
                User.Status.REGISTERED)) {
            return false;
        }
        // clear() marks the old Request cancelled before it is replaced, so listeners still
        // holding it from an earlier event can see that it was dropped.
        this.clear();
        this.request = new Request();
        // The return value reports only the native call; the new Request stays stored even when
        // the call returns false.
        return this.nativeInterface.request(mask, value);
    }

    public boolean cancel() {
        log.d("cancel()");
        if (!Preconditions.enforceRtccStatus(log, this.rtcc, Rtcc.Status.CONNECTED)
                || !Preconditions.enforceUserStatus(log, this.rtcc.user(),
                User.Status.REGISTERED)) {
            return false;
        }
        if (this.request != null) {
            this.request.cancelled = true;
        }
        return this.nativeInterface.cancel();
    }

    void handleQueue(final int index, final int length) {
        // A callback can arrive with no Request held, for example before any request or after
        // clear(), so one is created to carry the data instead of failing on null.
        if (this.request == null) this.request = new Request();
        this.request.index = index;
        this.request.length = length;
        // The event carries the same mutable Request object, so later callbacks change what
        // earlier listeners see.
        this.rtcc.bus().post(new AcdQueueEvent(this.request));
    }

    void handleReady(final String uid) {
        if (this.request == null) this.request = new Request();
        this.request.ready = true;
        this.request.uid = uid;
        this.rtcc.bus().post(new AcdReadyEvent(this.request));
    }

    void clear() {
        if (this.request != null) {
            this.request.cancelled = true;
            this.request = null;
        }
    }

    public interface Native {
        /**
         * Default implementation forwards to static Jni calls; passing another Native to the
         * constructor replaces it.
         */
        Native JNI = new Native() {
            @Override
            public boolean request(final long mask, final long value) {
                return Jni.nAcdRequest(mask, value);
            }

            @Override
            public boolean cancel() {
                return Jni.nAcdCancel();
            }
        };

        boolean request(long mask, long value);

        boolean cancel();
    }

    /**
     * Only AcdModule writes these fields; index and length stay 0 until a queue callback arrives,
     * and uid stays null until ready.
     */
    public static class Request {
        private int index, length;
        private boolean cancelled, ready;
        private String uid;

        public int index() {
            return this.index;
        }

        public int length() {
            return this.length;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public boolean isReady() {
            return this.ready;
        }

        public String uid() {
            return this.uid;
        }

        @Override
        public String toString() {
            return "Request{" +
                    "index=" + this.index +
                    ", length=" + this.length +
                    ", cancelled=" + this.cancelled +
                    ", ready=" + this.ready +
                    ", uid='" + this.uid + '\'' +
                    '}';
        }
    }
}
