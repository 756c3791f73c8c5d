/*
 * Keeps the participant state of one conference call and sends conference-wide controls. Native
 * updates arrive through the synchronized handle methods. They merge into a SparseArray of the
 * other participants, a separate myself entry and an ordered array whose first entry is the active
 * speaker. Along the way they compute whether everyone is muted or deafened and post events on the
 * rtcc bus. They also switch the call's video receiving state when any participant sends video.
 * teardown sets a flag that stops the later mute, deafen and passiveStreamsOnly requests, and
 * clears the participants.
 */
package net.midanex.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.Locale;

import net.midanex.sdk.event.call.FloorEvent;
import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Logger;

public class ConferenceModule {
    @NonNull
    private static final Logger log = Logger.CONFERENCE;

    @NonNull
    private final Native nativeInterface;

    @NonNull
    private final Rtcc rtcc;

    @NonNull
    private final Call call;

    /**
     * The other participants, keyed by participant id. Myself is kept in its own field and is
     * never added here.
     */
    @NonNull
    final SparseArray<Participant> participants;

    /**
     * The other participants in display order: the order of the last participant list or floor
     * update. Index 0 is the active speaker.
     */
    @NonNull
    private Participant[] participantsArray;

    @NonNull
    Participant myself;

    @Nullable
    Participant activeSpeaker;

    /**
     * True only when myself and every other participant are muted or deafened. They are recomputed
     * on each participant update.
     */
    private boolean isMuted, isDeafened;

    /**
     * Set once by teardown and never cleared. The mute, deafen and passiveStreamsOnly requests
     * check it through ensureNotTeardown.
     */
    private boolean isTeardown;

    private boolean isPassiveStreamsOnly;

    @NonNull
    final RecordingModule recordingModule;

    /**
     * The myself entry is created as host exactly when the call was placed as CONFERENCE_HOST. Its
     * id is filled in later by the first participants update.
     */
    ConferenceModule(@NonNull final Rtcc rtcc,
                     @NonNull final Call call,
                     @NonNull final Native nativeInterface) {
        this.participants = new SparseArray<>();
        this.participantsArray = new Participant[0];
        this.rtcc = rtcc;
        this.call = call;
        this.nativeInterface = nativeInterface;
        this.recordingModule = new RecordingModule(this.rtcc, this.call, RecordingModule.Native.JNI);
        this.myself = Participant.createMyself(rtcc, call, call.type() == Call.Type.CONFERENCE_HOST);
    }

    @NonNull
    public Rtcc rtcc() {
        return rtcc;
    }

    /**
     * Merges a full participant list from native, which is expected to include myself. It updates
     * or adds each entry, then removes every stored participant missing from the list. Finally it
     * publishes the new order and the computed states.
     */
    synchronized void handleParticipants(final int myselfId,
                                         @Nullable final Participant[] participants) {
        if (this.myself.id == Participant.UNKNOWN_ID) {
            this.myself.id = myselfId;
        }

        if (participants != null && participants.length != 0) {
            if (participants.length == 1) {

            }
            // One slot is reserved for myself, who is left out of the array. For example, a list
            // of myself plus three others gives an array of 3.
            final int participantsLength = participants.length - 1;
            int i = 0;
            final Participant[] participantsArray = new Participant[participantsLength];

            boolean isSendingVideo = false;
            // Mute and deafen start true and are ANDed across everyone, while video sending starts
            // false and is ORed.
            boolean isMuted = true, isDeafened = true;

            for (final Participant participant : participants) {
                final Participant current = this.participants.get(participant.id);
                if (current == null) {
                    // Myself never reaches the map, so it always lands in this branch and is
                    // updated in place, not stored.
                    if (participant.id == myself.id) { // myself
                        myself.updateMyself(participant);
                        myself.keep = true;
                        isMuted = isMuted && myself.isMuted;
                        isDeafened = isDeafened && myself.isDeafened;
                    } else { // others
                        participant.rtcc = rtcc;
                        participant.call = call;
                        participant.keep = true;
                        this.participants.append(participant.id, participant);
                        participantsArray[i++] = participant;
                        isMuted = isMuted && participant.isMuted;
                        isDeafened = isDeafened && participant.isDeafened;
                        isSendingVideo |= participant.isSendingVideo();
                    }
                } else {
                    current.update(participant);
                    current.keep = true;
                    participantsArray[i++] = current;
                    isMuted = isMuted && current.isMuted;
                    isDeafened = isDeafened && current.isDeafened;
                    isSendingVideo |= current.isSendingVideo();
                }
            }

            // Mark and sweep. Each entry seen above has keep set to true. Here, unmarked entries
            // are torn down, removed and dropped from the frame cache, and marked ones are reset
            // for the next update. The index only advances when nothing is removed, because a
            // removal shifts the later entries down.
            i = 0;
            while (i < this.participants.size()) {
                final Participant participant = this.participants.valueAt(i);
                if (!participant.keep) {
                    log.d("Removing participant id:%d uid:%s",
                          participant.id,
                          participant.uid());
                    participant.teardown();
                    this.participants.remove(participant.id);
                    call.frameFetcher.videoFrameCache.remove(participant.id);
                } else {
                    participant.keep = false;
                    i++;
                }
            }

            this.participantsArray = participantsArray;

            // The first participant in the list as received becomes the active speaker. It is null
            // when myself is alone.
            this.activeSpeaker = this.participantsArray.length == 0 ? null : this.participantsArray[0];

            this.isMuted = isMuted;
            this.isDeafened = isDeafened;

            rtcc.bus.post(new ParticipantsEvent(call, this.participantsArray));

            // Receiving video is switched only when it differs from whether any other participant
            // is sending.
            if (call.videoModule.isReceiving() != isSendingVideo) {
                call.videoModule.updateReceivingStatus(isSendingVideo);
            }
        }
    }

    /**
     * Applies a single participant's flags from native to myself or to a stored participant.
     * Unknown ids are ignored.
     */
    synchronized void handleParticipant(final int id,
                                        final boolean deaf,
                                        final boolean mute,
                                        final boolean host,
                                        final boolean sending,
                                        final boolean talking,
                                        final boolean locked) {
        final Participant participant;
        if (this.myself.id() == id) {
            participant = this.myself;
        } else {
            participant = participants.get(id);
        }

        // The existing display name is passed back in, so only the flags change. State is
        // recomputed and an event posted only when update returns true.
        if (participant != null
                && participant.update(participant.displayName,
                                      deaf,
                                      mute,
                                      host,
                                      sending,
                                      talking,
                                      locked)) {

            // Everyone's states are recomputed from the map, starting from myself's mute and
            // deafen and with video sending set to false.
            boolean isMuted = this.myself.isMuted, isDeafened = this.myself.isDeafened,
                    isSendingVideo = false;

            for (int i = 0; i < participants.size(); i++) {
                final Participant p = participants.valueAt(i);
                isMuted = isMuted && p.isMuted;
                isDeafened = isDeafened && p.isDeafened;
                isSendingVideo |= p.isSendingVideo();
            }

            this.isMuted = isMuted;
            this.isDeafened = isDeafened;

            rtcc.bus.post(new ParticipantEvent(call, participant));

            if (call.videoModule.isReceiving() != isSendingVideo) {
                call.videoModule.updateReceivingStatus(isSendingVideo);
            }
        }
    }

    /**
     * Reorders the participants from a floor list of ids that must contain myself plus each other
     * participant exactly once. For example, with three others the floor must have 4 ids, and the
     * three non-myself ids in floor order become the new array.
     */
    synchronized void handleFloor(final int[] floor) {
        if (floor != null && floor.length != 0) {
            final int floorLength = floor.length, participantsLength = this.participants.size();

            if (participantsLength + 1 != floorLength) {
                log.e(String.format(Locale.US, "Floor length {%d} mismatch with number of participants in conference {%d}", floorLength, participantsLength + 1));
            } else {
                final int myselfId = myself.id;

                int i = 0;
                final Participant[] participantsArray = new Participant[floorLength - 1];

                for (final int id : floor) {
                    if (id != myselfId) {
                        final Participant participant = this.participants.get(id);
                        // An unknown id aborts the whole update, so neither the array nor the
                        // active speaker changes.
                        if (participant == null) {
                            log.e("Floor contains an unknown participant id:" + id);
                            return;
                        }
                        participantsArray[i++] = participant;
                    }
                }

                this.participantsArray = participantsArray;

                this.activeSpeaker = this.participantsArray.length == 0 ? null : this.participantsArray[0];

                rtcc.bus.post(new FloorEvent(call, participantsArray));
            }
        } else {
            log.e("Floor invalid");
        }
    }

    @Nullable
    public Participant activeSpeaker() {
        return activeSpeaker;
    }

    @NonNull
    public Participant myself() {
        return myself;
    }

    @Nullable
    public Participant participant(int id) {
        return participants.get(id);
    }

    @NonNull
    public Participant[] participants() {
        return participantsArray;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public boolean isDeafened() {
        return isDeafened;
    }

    /**
     * Asks native to mute or unmute the whole conference. The call must be connected and active,
     * this module not torn down, and the checks must also pass enforceConferenceAdmin. The local
     * isMuted is not changed here; it follows later participant updates.
     */
    public void mute(final boolean mute) {
        if (log.d) log.d("mute(%b)", mute);

        if (ensureNotTeardown()
                && Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
                && Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE)
                && Preconditions.enforceConferenceAdmin(log, this)) {

            // A request that matches the current state is logged but still sent.
            if (this.isMuted == mute) {
                if (mute) {
                    log.i("Conference is already [muted]");
                } else {
                    log.i("Conference is not [muted]");
                }
            }

            if (mute) {
                nativeInterface.control(Control.MUTEALL);
            } else {
                nativeInterface.control(Control.UNMUTEALL);
            }
        }
    }

    public void deafen(final boolean deafen) {
        if (log.d) log.d("deafen(%b)", deafen);

        if (ensureNotTeardown()
                && Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
                && Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE)
                && Preconditions.enforceConferenceAdmin(log, this)) {

            if (this.isDeafened == deafen) {
                if (deafen) {
                    log.i("Conference is already [deafened]");
                } else {
                    log.i("Conference is not [deafened]");
                }
            }

            if (deafen) {
                nativeInterface.control(Control.DEAFENALL);
            } else {
                nativeInterface.control(Control.UNDEAFENALL);
            }
        }
    }

    public boolean isPassiveStreamsOnly() {
        return isPassiveStreamsOnly;
    }

    /**
     * Stores the flag locally and forwards it, without the admin check used by mute and deafen.
     */
    public void passiveStreamsOnly(final boolean passiveStreamsOnly) {
        if (log.d) log.d("passiveStreamsOnly(%b)", passiveStreamsOnly);

        if (ensureNotTeardown()
                && Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
                && Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE)) {

            this.isPassiveStreamsOnly = passiveStreamsOnly;

            nativeInterface.passiveStreamsOnly(passiveStreamsOnly);
        }
    }

    /**
     * Forwarded at once, with no teardown, connection or call status check.
     */
    public void setMirrorMode(final boolean b){
        if (log.d) log.d("setMirrorMode(%b)", b);

        nativeInterface.setMirrorMode(b);
    }

    @NonNull
    public RecordingModule recording() {
        return recordingModule;
    }

    private boolean ensureNotTeardown() {
        if (isTeardown) {
            log.i("ConferenceModule must not be [teardown]");
            return false;
        }
        return true;
    }

    /**
     * Marks the module torn down, ends recording, and tears down and removes every other
     * participant. The myself entry and the ordered array are left as they are.
     */
    void teardown() {
        this.isTeardown = true;

        recordingModule.teardown();

        for (int i = 0; i < participants.size(); i++) {
            final Participant participant = participants.valueAt(i);
            participant.teardown();
        }
        participants.clear();

        if (activeSpeaker != null) {
            activeSpeaker = null;
        }
    }

    /**
     * Conference control commands. Each carries the integer code sent to native through
     * Native.control.
     */
    enum Control {

        HANDUP(36),

        HANDDOWN(37),

        MUTEALL(38),

        UNMUTEALL(39),

        LOCK(40),

        UNLOCK(41),

        MUTE(42),

        UNMUTE(43),

        DEAFEN(44),

        UNDEAFEN(45),

        DEAFENALL(51),

        UNDEAFENALL(52),

        KICK(46),

        LOCK_SPEAKER(53),

        UNLOCK_SPEAKER(54);

        private final int value;

        Control(final int component) {
            this.value = component;
        }
    }

    /**
     * The native operations for conference control. JNI forwards each one to the matching Jni
     * static method, and the Control code is passed as its int value.
     */
    interface Native {

        @NonNull
        Native JNI = new Native() {
            @Override
            public void control(@NonNull final Control ctrl){
                Jni.nSendConfControl(ctrl.value);
            }

            @Override
            public void passiveStreamsOnly(boolean passiveStreamsOnly) {
                Jni.nPassiveStreamsOnly(passiveStreamsOnly);
            }

            @Override
            public void setMirrorMode(boolean enable){
                Jni.nSetMirrorMode(enable);
            }
        };

        void control(@NonNull Control ctrl);

        void passiveStreamsOnly(boolean passiveStreamsOnly);

        void setMirrorMode(boolean enable);
    }
}
