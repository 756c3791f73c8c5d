/*
 * Tests meeting points and the conference held in one, against sessions opened by the test base.
 * The first test takes an ad hoc meeting point through creation, update, invites answered both
 * ways, locking, hosting, a join refused in another user's session, and deletion. The second fills
 * a permanent, auto-accepting meeting point, calls into it, then drives floor lock, mute, deafen,
 * recording and kick. Asynchronous results are awaited with until(), using request() to search the
 * RequestEvents posted so far, and created() waits for the CREATED status. signOut() waits for
 * IDLE so that the next connect starts a fresh session.
 */
package net.midanex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import net.midanex.sdk.Call;
import net.midanex.sdk.ConferenceModule;
import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.Participant;
import net.midanex.sdk.RecordingModule;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.event.call.FloorEvent;
import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.LockEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;
import net.midanex.sdk.event.meetingpoint.StatusEvent;
import net.midanex.sdk.event.meetingpoint.UpdateEvent;

import org.junit.Test;

import java.util.concurrent.Callable;

/** Meeting points, and the conference held in one: participants, floor, admin controls, recording. */
public class ConferenceTest extends RtccTestCase {

    @Test
    public void meetingPointIsCreatedUpdatedAnsweredLockedHostedJoinedAndDeleted() throws Exception {
        connect(User.external("app1", "alice"));
        final MeetingPoint mp = created(MeetingPoint.Config.adhoc("Standup", "Room 1"));
        assertEquals(MeetingPoint.Type.ADHOC, mp.type());
        // The attendee URL must embed the meeting point's id.
        assertTrue(mp.urlOfAttendee().contains(mp.id()));

        mp.update(MeetingPoint.Config.adhoc("Retro", "Room 2"));
        // update() applies asynchronously; title and location are read only after the UpdateEvent.
        until(() -> events.last(UpdateEvent.class) != null);
        assertEquals("Retro", mp.title());
        assertEquals("Room 2", mp.location());

        mp.invite("bob");
        // request() scans every RequestEvent posted so far, so a match can also come from an
        // earlier event; each wait pairs a distinct type with a distinct uid so it can't.
        until(request(RequestEvent.Type.JOIN, "bob"));
        mp.deny("bob");
        until(request(RequestEvent.Type.DENY, "bob"));
        mp.invite("carol");
        until(request(RequestEvent.Type.JOIN, "carol"));
        mp.accept("carol");
        until(request(RequestEvent.Type.ACCEPT, "carol"));

        mp.lock(MeetingPoint.Lock.LOCKED);
        until(() -> events.last(LockEvent.class) != null);
        assertEquals(MeetingPoint.Lock.LOCKED, mp.lock());
        mp.host();
        until(() -> mp.status() == MeetingPoint.Status.HOSTED);
        // The id is kept as a plain string because the later sessions reach the meeting point only
        // through it.
        final String mpid = mp.id();
        signOut();

        // another user, in another session: the locked meeting point turns the request down
        connect(User.external("app1", "dave").suffix("tablet"));
        rtcc.meetingPoint().asAttendee(mpid).join();
        // The refusal is reported under the uid "_dave_tablet" for the user dave with suffix
        // "tablet", because the point was LOCKED.
        until(request(RequestEvent.Type.DENY, "_dave_tablet"));
        signOut();

        connect(User.external("app1", "alice"));
        // The host's handle is obtained by id in the new session of the same user.
        final MeetingPoint again = rtcc.meetingPoint().asHost(mpid);
        again.delete();
        until(() -> again.status() == MeetingPoint.Status.DELETED);
        // the cloud no longer knows it
        rtcc.meetingPoint().remove(mpid);
        // Asking for details of the deleted id yields an ErrorEvent whose action is DETAILS.
        rtcc.meetingPoint().asHost(mpid).details();
        until(() -> events.last(ErrorEvent.class) != null);
        assertEquals(ErrorEvent.Action.DETAILS, events.last(ErrorEvent.class).action());
    }

    @Test
    public void conferenceShowsParticipantsAndFloorAndObeysTheAdminAndRecording() throws Exception {
        connect(User.external("app1", "alice"));
        final MeetingPoint mp = created(MeetingPoint.Config.permanent("Weekly", "Room 3"));
        // AUTO_ACCEPT lets the invites below be accepted without calling accept().
        mp.lock(MeetingPoint.Lock.AUTO_ACCEPT);
        mp.invite("bob", "carol");
        until(() -> request(RequestEvent.Type.ACCEPT, "bob").call() && request(RequestEvent.Type.ACCEPT, "carol").call());
        mp.host();
        until(() -> mp.status() == MeetingPoint.Status.HOSTED);

        mp.call();
        // Two participants, bob and carol; the local user is reached through myself(), not this
        // array.
        until(() -> rtcc.call().get() != null && rtcc.call().get().conference().participants().length == 2);
        final Call call = rtcc.call().get();
        final ConferenceModule conference = call.conference();
        assertEquals(Call.Status.ACTIVE, call.status());
        assertTrue(conference.myself().isAdmin());
        final Participant bob = participant(conference, "bob"), carol = participant(conference, "carol");

        carol.lock(true);
        // Locking carol's floor makes her the active speaker, and the FloorEvent lists her first.
        until(() -> events.last(FloorEvent.class) != null && conference.activeSpeaker() == carol);
        assertTrue(carol.isLocked());
        assertSame(carol, events.last(FloorEvent.class).participants()[0]);
        bob.mute(true);
        until(bob::isMuted);
        // Deafening the conference applies to each participant, so both are awaited.
        conference.deafen(true);
        until(() -> bob.isDeafened() && carol.isDeafened());

        final RecordingModule recording = conference.recording();
        recording.start("https://records.example/weekly");
        until(recording::isRecording);
        recording.pause();
        until(recording::isPaused);
        recording.resume();
        until(recording::isRecording);
        recording.stop();
        until(recording::isStopped);
        // Exactly four recording events: one each for start, pause, resume and stop, and none
        // extra.
        assertEquals(4, events.of(RecordingEvent.class).size());

        bob.kick();
        until(() -> conference.participants().length == 1);
        // assertSame shows the participant objects stay the same instances across updates.
        assertSame(carol, conference.participants()[0]);
    }

    /**
     * Creates the meeting point, waits until it reports CREATED and checks the last meeting-point
     * StatusEvent agrees.
     */
    private MeetingPoint created(MeetingPoint.Config config) throws Exception {
        final MeetingPoint mp = rtcc.meetingPoint().create(config);
        assertNotNull(mp);
        until(() -> mp.status() == MeetingPoint.Status.CREATED);
        assertEquals(MeetingPoint.Status.CREATED, events.last(StatusEvent.class).status());
        return mp;
    }

    /**
     * Returns a check, not a result, so until() can re-run it against the growing event list.
     */
    private Callable<Boolean> request(RequestEvent.Type type, String uid) {
        return () -> {
            for (RequestEvent event : events.of(RequestEvent.class)) {
                if (event.type() == type && uid.equals(event.uid())) return true;
            }
            return false;
        };
    }

    /**
     * Waits for IDLE so that the next connect() starts from a fully closed session.
     */
    private void signOut() throws Exception {
        rtcc.disconnect();
        until(() -> rtcc.status() == Rtcc.Status.IDLE);
    }

    /**
     * Looks up a participant by uid; the AssertionError names the uid that is missing.
     */
    private static Participant participant(ConferenceModule conference, String uid) {
        for (Participant participant : conference.participants()) if (uid.equals(participant.uid())) return participant;
        throw new AssertionError(uid);
    }
}
