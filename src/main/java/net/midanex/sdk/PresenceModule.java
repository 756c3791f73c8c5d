package net.midanex.sdk;

import android.support.annotation.CheckResult;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Size;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.midanex.sdk.event.presence.PresenceRequestEvent;
import net.midanex.sdk.event.presence.PresenceUpdateEvent;
import net.midanex.sdk.event.presence.RosterEvent;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.internal.RtccExceptions;
import net.midanex.sdk.internal.util.Utils;
import net.midanex.sdk.util.Logger;

/**
 * Provides {@link User} presence management functionality.
 */
public class PresenceModule {

    private static final Logger log = Logger.PRESENCE;

    @NonNull
    private final Map<String, Integer> pendingBulk = new HashMap<>();
    @NonNull
    private final Map<String, Integer> pendingRoster = new HashMap<>();

    @NonNull
    private final Rtcc rtcc;
    @NonNull
    private final Native nativePresenceModule;

    PresenceModule(@NonNull final Rtcc rtcc, @NonNull final Native nativeInterface) {
        this.rtcc = rtcc;
        nativePresenceModule = nativeInterface;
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

    /**
     * Synchronized because the pending maps are shared across callbacks and mutated in place.
     */
    synchronized void handlePresence(final int index, final int status, final int total, @NonNull final String uid, final boolean roster) {
        if (total > 0) {
            // A positive total marks one entry of a batched reply; zero or less marks a single
            // unsolicited change posted on its own.
            final Map<String, Integer> pending = roster ? pendingRoster : pendingBulk;
            pending.put(uid, status);
            // The event is posted only when the last index arrives, so indices are assumed to be 0
            // to total-1 and delivered in order; a missing final index leaves entries pending
            // until a later batch completes.
            if (index == total - 1) {
                // The map handed to the event is the same instance cleared on the next line, so
                // the event must read or copy it before returning.
                rtcc.bus.post(new PresenceRequestEvent(pending, roster));
                pending.clear();
            }
        } else {
            rtcc.bus.post(new PresenceUpdateEvent(uid, status));
        }
    }

    synchronized void handleRoster(final int index, final int contacts) {
        rtcc.bus.post(new RosterEvent(index, contacts));
    }

    /**
     * Set my own presence value.
     *
     * @param value the desired presence value between 0 and 255.
     * @return true if no error occurs during method pre-evaluation that would make the operation
     * not workable, like illegal arguments or illegal states.
     */
    @CheckResult
    public boolean set(@IntRange(from = 0, to = 255) final int value) {
        if (log.d) {
            log.d("set(%d)", value);
        }

        // Checked before the connection state, so an out-of-range value throws even while
        // disconnected; with a 0 to 255 range, 256 and -1 are both rejected.
        if (value > 255 || value < 0) {
            throw RtccExceptions.newIllegalArgumentException(String.format(Locale.US, "[value] must be in range [0 - 255] but is [%d]", value));
        }

        // A false return here means the call never reached native code; the native result is
        // returned only when both state checks pass.
        if (!Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
            return false;
        }

        if (!Preconditions.enforceUserStatus(log, rtcc.user(), User.Status.REGISTERED)) {
            return false;
        }

        return nativePresenceModule.set(value);
    }

    /**
     * Get a bulk presence update for the provided {@code uid(s)}.
     *
     * @param uids the desired {@code uid(s)} to request
     * @return true if no error occurs during method pre-evaluation that would make the operation
     * not workable, like illegal arguments or illegal states.
     */
    @CheckResult
    public boolean request(@Size(min = 1) final String... uids) {
        if (log.d) {
            log.d("request(%s)", Arrays.toString(uids));
        }

        // Null or empty input throws rather than returning false, unlike the state checks below.
        if (Utils.isVarargsNullOrEmpty(uids)) {
            throw RtccExceptions.newNullPointerException("[uids] must not be null nor empty");
        }
        final String[] uidArray = Utils.consolidateUidInput(uids, log);
        // Input that had entries but none surviving consolidation is rejected separately from an
        // empty array.
        if (uidArray == null || uidArray.length == 0) {
            throw RtccExceptions.newIllegalArgumentException("[uids] must contain at least one valid uid");
        }

        if (!Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
            return false;
        }

        if (!Preconditions.enforceUserStatus(log, rtcc.user(), User.Status.REGISTERED)) {
            return false;
        }

        // Only the consolidated array is sent, never the raw varargs.
        return nativePresenceModule.request(uidArray);
    }

    /**
     * Request a <strong>complete</strong> presence update for <strong>ALL</strong> the
     * {@code uid(s)} of the roster.
     *
     * @return true if no error occurs during method pre-evaluation that would make the operation
     * not workable, like illegal arguments or illegal states.
     */
    @CheckResult
    public boolean requestAll() {
        log.d("requestAll()");

        if (!Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
            return false;
        }

        if (!Preconditions.enforceUserStatus(log, rtcc.user(), User.Status.REGISTERED)) {
            return false;
        }

        return nativePresenceModule.requestAll();
    }

    interface Native {
        Native JNI = new Native() {
            @Override
            public boolean set(@IntRange(from = 0, to = 255) final int value) {
                return Jni.nPresenceSet(value);
            }

            @Override
            public boolean request(final String[] uids) {
                return Jni.nPresenceGet(uids);
            }

            @Override
            public boolean requestAll() {
                return Jni.nPresenceGetRoster();
            }
        };

        boolean set(@IntRange(from = 0, to = 255) final int value);

        boolean request(final String[] uids);

        boolean requestAll();
    }
}
