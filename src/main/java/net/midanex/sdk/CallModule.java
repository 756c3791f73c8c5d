/*
 * Starts calls and routes native call events for the SDK. The create overloads and mirroring check
 * the connection state, the user type and that no call is already running. Each then stores a new
 * Call in the shared call field before asking the Native interface to place it. Native events
 * reach handle and the other handle methods, which forward them to the current Call's status,
 * video, screenshare, audio or recording modules. reset clears the field so a later event can
 * start a fresh call.
 */
package net.midanex.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.midanex.sdk.internal.Constants;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.internal.RtccExceptions;
import net.midanex.sdk.util.Input;
import net.midanex.sdk.util.Logger;

public class CallModule {
    @NonNull
    private static final Logger log = Logger.CALL;

    @NonNull
    private final Rtcc rtcc;

    /**
     * Package-visible, and used for every outgoing call request. The constructor takes any
     * implementation, and Native.JNI forwards to the Jni bindings.
     */
    @NonNull
    final Native nativeInterface;

    /**
     * The single current call, or null when there is none. Every create path writes it and reset
     * clears it. handle can also fill it for an inbound call, and every handle method reads it.
     */
    @Nullable
    Call call;

    CallModule(@NonNull final Rtcc rtcc,
               @NonNull final Native nativeInterface) {
        this.rtcc = rtcc;
        this.nativeInterface = nativeInterface;
    }

    @NonNull
    public Rtcc rtcc() {
        return rtcc;
    }

    /**
     * Places a call using the connected user's own identity, with default parameters.
     */
    public void create() {
        _create(new Call.Parameters());
    }

    public void create(final Call.Parameters parameters) {
        _create(parameters);
    }

    /**
     * Only six-digit and external users pass these checks. A six-digit user dials its own pin and
     * an external user dials its own uid. No target is taken from the caller.
     */
    private void _create(@Nullable final Call.Parameters parameters) {
        log.d("create(parameters=%s)", parameters);

        if (parameters == null) {
            throw RtccExceptions.newNullPointerException("[parameters] must not be null");
        }

        final User user = rtcc.user();
        // The checks run left to right and stop at the first failure. A null user, the wrong user
        // type, a status other than CONNECTED or an existing call each leave the field untouched
        // and send no native request.
        if (user != null
                && Preconditions.enforceUserType(log, user, User.SixDigits.class, User.External.class)
                && Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
                && Preconditions.enforceNoCall(log, rtcc)) {

            if (user instanceof User.SixDigits) {
                final String pin = ((User.SixDigits) user).pin();
                // The Call is stored before the native request is sent. The CALL_CREATED event
                // that follows is then matched to this outbound call in handle, not turned into a
                // new inbound one.
                this.call = new Call(rtcc, this, Call.Native.JNI, pin, Call.Type.CALL_OUTBOUND, parameters);
                this.nativeInterface.callSixDigits(pin);
            } else if (user instanceof User.External) {
                final String uid = ((User.External) user).uid();
                this.call = new Call(rtcc, this, Call.Native.JNI, uid, Call.Type.CALL_OUTBOUND, parameters);
                this.nativeInterface.call(uid);
            }
        }
    }

    public void create(final String uid) {
        _create(uid, new Call.Parameters());
    }

    public void create(final String uid,
                       final Call.Parameters parameters) {
        _create(uid, parameters);
    }

    /**
     * Places a call to an explicit uid, with rules that depend on the connected user's type. Null
     * arguments throw. An invalid uid is only logged, and no call is made.
     */
    private void _create(@Nullable final String uid,
                         @Nullable final Call.Parameters parameters) {
        log.d("create(uid=%s, parameters=%s)", uid, parameters);

        if (uid == null) {
            throw RtccExceptions.newNullPointerException("[uid] must not be null");
        }

        if (parameters == null) {
            throw RtccExceptions.newNullPointerException("[parameters] must not be null");
        }

        if (!Input.UID.isValid(uid)) {
            log.e("[uid] must be [%s] but is [%s]",
                  Input.UID,
                  uid);
        } else {
            final User user = rtcc.user();
            if (user != null
                    && Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
                    && Preconditions.enforceNoCall(log, rtcc)) {

                // Internal users may call any valid uid. Unlike the other branches, the Call is
                // stored before the uidType switch is checked.
                if (user instanceof User.Internal) {
                    this.call = new Call(rtcc, this, Call.Native.JNI, uid, Call.Type.CALL_OUTBOUND, parameters);

                    // The parameters' uidType picks the native entry point. UID_TYPE_INTERNAL uses
                    // call(uid) and UID_TYPE_EXTERNAL uses callExternal(uid).
                    final int uidType = parameters.uidType();
                    switch (uidType) {
                        case Call.Parameters.UID_TYPE_INTERNAL: {
                            this.nativeInterface.call(uid);
                            break;
                        }

                        case Call.Parameters.UID_TYPE_EXTERNAL: {
                            this.nativeInterface.callExternal(uid);
                            break;
                        }

                        // An unrecognised uidType sends no native request, but the Call stored
                        // above stays in the field.
                        default: {
                            log.e("Unknown [uidType] defined in parameters [%d]",
                                  uidType);
                            break;
                        }
                    }
                } else if (user instanceof User.SixDigits) {
                    final String pin = ((User.SixDigits) user).pin();
                    // A six-digit user's uid must equal its own pin. For example, a user whose pin
                    // is "123456" can only pass "123456", and any other value is logged and
                    // nothing is stored.
                    if (uid.equals(pin)) {
                        this.call = new Call(rtcc, this, Call.Native.JNI, pin, Call.Type.CALL_OUTBOUND, parameters);
                        this.nativeInterface.callSixDigits(pin);
                    } else {
                        log.e("[SixDigits] user only allowed to call its pin [%s]",
                              pin);
                    }
                } else if (user instanceof User.External) {
                    final String parentUid = ((User.External) user).uid();
                    // An external user may only call the uid held in its own User.External, which
                    // is the parent named in the log.
                    if (uid.equals(parentUid)) {
                        this.call = new Call(rtcc, this, Call.Native.JNI, uid, Call.Type.CALL_OUTBOUND, parameters);
                        this.nativeInterface.call(uid);
                    } else {
                        log.e("[External] user only allowed to call its parent [%s]",
                              parentUid);
                    }
                } else {
                    log.e("Invalid user type [%s]",
                          user.getClass().toString());
                }
            }
        }
    }

    public void create(final MeetingPoint mp) {
        _create(mp, new Call.Parameters());
    }

    public void create(final MeetingPoint mp,
                       final Call.Parameters parameters) {
        _create(mp, parameters);
    }

    /**
     * Joins a meeting point, either as host or as attendee. The meeting point, its id and the
     * parameters must be non-null or an exception is thrown. The meeting point's status must be
     * CREATED or HOSTED.
     */
    private void _create(@Nullable final MeetingPoint mp,
                         @Nullable final Call.Parameters parameters) {
        log.d("create(mp=%s, parameters=%s)", mp, parameters);

        if (mp == null) {
            throw RtccExceptions.newNullPointerException("[mp] must not be null");
        }

        final String mpid = mp.id();

        if (mpid == null) {
            throw RtccExceptions.newNullPointerException("[mpid] must not be null");
        }

        if (parameters == null) {
            throw RtccExceptions.newNullPointerException("[parameters] must not be null");
        }

        if (Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
                && Preconditions.enforceMeetingPointStatus(log, mp, MeetingPoint.Status.CREATED, MeetingPoint.Status.HOSTED)
                && Preconditions.enforceNoCall(log, rtcc)) {

            // mp.isHost() picks the role. The Call type becomes CONFERENCE_HOST or
            // CONFERENCE_ATTENDEE and the matching native request is made with the meeting point
            // id.
            if (mp.isHost()) {
                if (log.d) {
                    log.d("call(mpid=%s, parameters=%s) as host",
                          mpid,
                          parameters);
                }
                this.call = new Call(rtcc, this, Call.Native.JNI, mpid, Call.Type.CONFERENCE_HOST, parameters);
                // A false return from the native request marks the just-created Call LOCAL_ENDED
                // straight away instead of leaving it waiting for events.
                if (!nativeInterface.callHost(mpid)) {
                    call.updateStatus(Constants.CallStatus.LOCAL_ENDED);
                }
            } else {
                if (log.d) {
                    log.d("call(mpid=%s, parameters=%s) as attendee",
                          mpid,
                          parameters);
                }
                this.call = new Call(rtcc, this, Call.Native.JNI, mpid, Call.Type.CONFERENCE_ATTENDEE, parameters);
                if (!this.nativeInterface.callAttendee(mpid)) {
                    call.updateStatus(Constants.CallStatus.LOCAL_ENDED);
                }
            }
        }
    }

    public void mirroring() {
        _mirroring(new Call.Parameters());
    }

    public void mirroring(final Call.Parameters parameters) {
        _mirroring(parameters);
    }

    /**
     * Starts a mirroring session. It needs a connected user and no current call, but the user type
     * is not checked.
     */
    private void _mirroring(@Nullable final Call.Parameters parameters) {
        log.d("mirroring(parameters=%s)", parameters);

        if (parameters == null) {
            throw RtccExceptions.newNullPointerException("[parameters] must not be null");
        }

        final User user = rtcc.user();
        if (user != null
                && Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
                && Preconditions.enforceNoCall(log, rtcc)) {

            // The fixed string "mirroring" stands in the place of a uid or meeting point id, and
            // the call is typed as a conference host.
            this.call = new Call(rtcc, this, Call.Native.JNI, "mirroring", Call.Type.CONFERENCE_HOST, parameters);
            this.nativeInterface.callMirroring();
        }
    }

    @Nullable
    public Call get() {
        return call;
    }

    /**
     * After this, handle treats the next CALL_CREATED as a new inbound call again.
     */
    void reset() {
        call = null;
    }

    /**
     * Entry point for native call events. It ties each event to the current call by id, builds an
     * inbound Call when none exists, then dispatches on the command.
     */
    void handle(final int command,
                final int id,
                final int param,
                final String string) {

        if (call != null) {
            // The first event seen for an outbound call carries the id the call adopts. After
            // that, events with any other id are logged and dropped. For example, a call bound to
            // 7 ignores an event for 9.
            if (call.id == Call.UNDEFINED_ID) {
                call.id = id;
            } else if (call.id != id) {
                log.e("Wrong call id, expected [%d] but has [%d]",
                      id,
                      call.id);
                return;
            }
        }

        // With no current call, only command 24832 is accepted, and it creates an inbound Call
        // from id and string. Every other command is ignored until a call exists.
        if (call == null) {
            if (command == Constants.Call.CALL_CREATED) {
                call = new Call(rtcc, this, Call.Native.JNI, id, string);
            } else {
                log.w("A [call] must exist");
                return;
            }
        }

        // CALL_CREATED reaches call.created even when the Call was only just built above. Commands
        // other than the three listed are accepted but do nothing.
        switch (command) {
            case Constants.Call.CALL_CREATED: {
                call.created(id, param, string);
                break;
            }

            case Constants.Call.SIP_ID: {
                call.updateSipId(string);
                break;
            }

            case Constants.Call.CALL_STATUS: {
                // For command 28928, param values 29088, 29089 and 29104 go to the recording
                // module, and every other value is treated as a call status.
                switch (param) {
                    case Constants.CallStatus.RECORD_STARTED:
                    case Constants.CallStatus.RECORD_PAUSED:
                    case Constants.CallStatus.RECORD_STOPPED: {
                        call.conferenceModule.recordingModule.handle(param);
                        break;
                    }

                    default: {
                        call.updateStatus(param);
                        break;
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Applies native video start and stop events to the current call's video module. action picks
     * the new state and dir picks sending, receiving or both. Unknown values are ignored.
     */
    void handleVideoStartStop(final int action,
                              final int dir) {

        if (Preconditions.enforceCall(log, call)) {
            switch (action) {
                case Constants.Call.VIDEO_START: {
                    switch (dir) {
                        case Constants.Direction.SEND: {
                            call.videoModule.updateSendingStatus(true);
                            break;
                        }

                        case Constants.Direction.RECV: {
                            call.videoModule.updateReceivingStatus(true);
                            break;
                        }

                        // BOTH uses the module's combined updateStatus instead of two separate
                        // updates.
                        case Constants.Direction.BOTH: {
                            call.videoModule.updateStatus(true);
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                    break;
                }

                case Constants.Call.VIDEO_STOP: {
                    switch (dir) {
                        case Constants.Direction.SEND: {
                            call.videoModule.updateSendingStatus(false);
                            break;
                        }

                        case Constants.Direction.RECV: {
                            call.videoModule.updateReceivingStatus(false);
                            break;
                        }

                        case Constants.Direction.BOTH: {
                            call.videoModule.updateStatus(false);
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    void handleVideoProfile(final int profile) {
        if (Preconditions.enforceCall(log, call)) {
            call.videoModule.updateProfile(profile);
        }
    }

    /**
     * Like the video handler, but for screen sharing. There is no combined setter, so BOTH updates
     * receiving first and then sending.
     */
    void handleShareStartStop(final int action,
                              final int dir) {
        if (Preconditions.enforceCall(log, call)) {
            switch (action) {
                case Constants.Call.SHARE_START: {
                    switch (dir) {
                        case Constants.Direction.SEND: {
                            call.screenshareModule.updateSendingStatus(true);
                            break;
                        }

                        case Constants.Direction.RECV: {
                            call.screenshareModule.updateReceivingStatus(true);
                            break;
                        }

                        case Constants.Direction.BOTH: {
                            call.screenshareModule.updateReceivingStatus(true);
                            call.screenshareModule.updateSendingStatus(true);
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                    break;
                }

                case Constants.Call.SHARE_STOP: {
                    switch (dir) {
                        case Constants.Direction.SEND: {
                            call.screenshareModule.updateSendingStatus(false);
                            break;
                        }

                        case Constants.Direction.RECV: {
                            call.screenshareModule.updateReceivingStatus(false);
                            break;
                        }

                        case Constants.Direction.BOTH: {
                            call.screenshareModule.updateReceivingStatus(false);
                            call.screenshareModule.updateSendingStatus(false);
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    /**
     * Forwards the native audio start or stop to the current call's audio module. Nothing happens
     * if enforceCall rejects the current call.
     */
    void handleAudio(final boolean start) {
        if (Preconditions.enforceCall(log, call)) {
            if (start) {
                call.audioModule.onStart();
            } else {
                call.audioModule.onStop();
            }
        }
    }

    void handleAudioFrequency(final int frequency) {
        if (Preconditions.enforceCall(log, call)) {
            call.audioModule.setFrequency(frequency);
        }
    }

    void handleAudioFrameLength(final int frameLength) {
        if (Preconditions.enforceCall(log, call)) {
            call.audioModule.setFrameLength(frameLength);
        }
    }

    /**
     * Passes the pointer coordinates and flag from native screen sharing to the current call's
     * screenshare module.
     */
    void handlePointer(final float x,
                       final float y,
                       final int flag) {

        if (Preconditions.enforceCall(log, call)) {
            call.screenshareModule.handlePointer(x, y, flag);
        }
    }

    /**
     * The native calls this module makes. Each call method returns whether the native side
     * accepted the request, but only the meeting point paths in this class check the result.
     */
    interface Native {

        /**
         * Default implementation. Each method forwards directly to the matching Jni static method.
         */
        @NonNull
        Native JNI = new Native() {
            @Override
            public boolean call(@NonNull final String uid) {
                return Jni.nCreateCall(uid);
            }

            @Override
            public boolean callExternal(@NonNull final String uid) {
                return Jni.nCreateCallExternal(uid);
            }

            @Override
            public boolean callSixDigits(@NonNull final String digits) {
                return Jni.nCreateCallSixDigits(digits);
            }

            @Override
            public boolean callHost(@NonNull final String mpId) {
                return Jni.nCreateCallHost(mpId);
            }

            @Override
            public boolean callAttendee(@NonNull final String mpId) {
                return Jni.nCreateCallAttendee(mpId);
            }

            @Override
            public boolean callMirroring() {
                return Jni.nCreateCallMirroring();
            }
        };

        boolean call(@NonNull String uid);

        boolean callExternal(@NonNull String uid);

        boolean callSixDigits(@NonNull String digits);

        boolean callHost(@NonNull String mpid);

        boolean callAttendee(@NonNull String mpid);

        boolean callMirroring();
    }
}
