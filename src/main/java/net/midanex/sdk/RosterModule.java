package net.midanex.sdk;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Size;

import java.util.Arrays;

import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.internal.RtccExceptions;
import net.midanex.sdk.internal.util.Utils;
import net.midanex.sdk.util.Logger;

/**
 * Provides roster operations.
 */
public class RosterModule {

    private static final Logger log = Logger.ROSTER;

    @NonNull
    private final Rtcc rtcc;
    private final Native nativeRosterModule;

    RosterModule(@NonNull final Rtcc rtcc, Native nativeRosterModule) {
        this.rtcc = rtcc;
        this.nativeRosterModule = nativeRosterModule;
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
     * Attempt to include a list of user {@code uid(s)} into the current user roster.
     *
     * @param uids the user {@code uid} to include in the roster
     * @return true if no error occurs during method pre-evaluation that would make the operation
     * not workable, like illegal arguments or illegal states.
     */
    @CheckResult
    public boolean add(@Size(min = 1) final String... uids) {
        if (log.d) {
            log.d("add(uids=%s)", Arrays.toString(uids));
        }

        // Null or empty input throws instead of returning false.
        if (Utils.isVarargsNullOrEmpty(uids)) {
            throw RtccExceptions.newNullPointerException("[uids] must not be null nor empty");
        }
        final String[] uidArray = Utils.consolidateUidInput(uids, log);
        // Rejects input where no uid survived consolidation.
        if (uidArray == null || uidArray.length == 0) {
            throw RtccExceptions.newIllegalArgumentException("[uids] must contain at least one valid uid");
        }

        // State failures return false rather than throw, so callers must check the result.
        if (!Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
            return false;
        }

        if (!Preconditions.enforceUserStatus(log, rtcc.user(), User.Status.REGISTERED)) {
            return false;
        }

        // The result reflects the native call; true means the request was handed off, not that the
        // roster changed.
        return nativeRosterModule.add(uidArray);
    }

    /**
     * Attempt to remove a list of user {@code uid(s)} from the current user roster.
     *
     * @param uids the user {@code uid} to remove from the roster
     * @return true if no error occurs during method pre-evaluation that would make the operation
     * not workable, like illegal arguments or illegal states.
     */
    @CheckResult
    public boolean remove(@Size(min = 1) final String... uids) {
        if (log.d) {
            log.d("remove(uids=%s)", Arrays.toString(uids));
        }

        if (Utils.isVarargsNullOrEmpty(uids)) {
            throw RtccExceptions.newNullPointerException("[uids] must not be null nor empty");
        }
        final String[] uidArray = Utils.consolidateUidInput(uids, log);
        // Same rule as add: at least one usable uid must remain after consolidation.
        if (uidArray == null || uidArray.length == 0) {
            throw RtccExceptions.newIllegalArgumentException("[uids] must contain at least one valid uid");
        }

        if (!Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
            return false;
        }

        if (!Preconditions.enforceUserStatus(log, rtcc.user(), User.Status.REGISTERED)) {
            return false;
        }

        return nativeRosterModule.remove(uidArray);
    }

    /**
     * Attempts to clear the current user roster.
     *
     * @return true if no error occurs during method pre-evaluation that would make the operation
     * not workable, like illegal arguments or illegal states.
     */
    @CheckResult
    public boolean clear() {
        log.d("clear()");

        if (!Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
            return false;
        }

        if (!Preconditions.enforceUserStatus(log, rtcc.user(), User.Status.REGISTERED)) {
            return false;
        }

        // Clearing takes no arguments, so only the connection and registration states are checked.
        return nativeRosterModule.clear();
    }

    public interface Native {
        Native JNI = new Native() {

            @Override
            public boolean add(final String[] uids) {
                return Jni.nRosterAdd(uids);
            }

            @Override
            public boolean remove(final String[] uids) {
                return Jni.nRosterRemove(uids);
            }

            @Override
            public boolean clear() {
                return Jni.nRosterClear();
            }
        };

        boolean add(final String[] uids);

        boolean remove(final String[] uids);

        boolean clear();
    }
}
