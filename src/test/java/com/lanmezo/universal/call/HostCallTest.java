package com.lanmezo.universal.call;

import static com.lanmezo.universal.internal.view.CallButtonImageView.Type.MICRO;
import static com.lanmezo.universal.internal.view.CallButtonImageView.Type.RECORDING_PAUSE_RESUME;
import static com.lanmezo.universal.internal.view.CallButtonImageView.Type.SAVE_MEDIA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.ui.SurveyActivity;
import com.lanmezo.universal.media.MediaSavedEvent;
import com.lanmezo.universal.media.Metadata;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Input;
import com.lanmezo.universal.model.Recording;

import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.RecordingModule;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import stubs.ShadowJni;

/**
 * The host's call screen: saving the picture of the call from the remote bar, drawing on the camera the guest holds,
 * the survey after the call, the recording button in a meeting, and a remote bar without the remote state.
 */
public class HostCallTest extends CallScreenTestCase {

    /** The agent alice calls bob about a case, and he answers; the call screen opens with the host's remote bar. */
    private void hostCall() throws Exception {
        registerAgent("reg-alice", "4321");
        Universal.start(cloud.url() + "call/agent2Ag?role=host&calleeid=bob&caseId=case-42");
        // The incoming call is answered only once the cloud has notified bob.
        until(() -> notificationTo("bob") != null);
        ShadowJni.incomingCall("bob");
        openCallScreen();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.universal_call_bar_remote).getVisibility());
    }

    @Test
    public void theRemoteBarSavesThePictureOfTheCall() throws Exception {
        hostCall();
        // The same grey is awaited on the remote view, so the saved picture shows that frame.
        cameraFrame(startCamera(), 0x50);
        untilRemoteVideoShows(0x50);
        click(SAVE_MEDIA, true);
        until(() -> !events.of(MediaSavedEvent.class).isEmpty());
        final MediaSavedEvent saved = events.of(MediaSavedEvent.class).get(0);
        // What the colleague films, as the call screen shows it: the media storage keeps it for the case.
        assertEquals(Metadata.Origin.CAMERA, saved.metadata().origin());
        assertEquals("case-42", saved.metadata().caseReportId());
        // The saved media is the only upload, made for that case.
        assertEquals(Universal.media().uploads(), Collections.singletonList(saved.media()));
        assertTrue(saved.media().lengthInBytes() > 0);
    }

    /** While the guest holds the camera still, the host's finger draws on its picture, with no live pointer. */
    @Test
    public void theHostDrawsOnTheCameraTheGuestHolds() throws Exception {
        // No caseId here, unlike hostCall().
        openCallScreen(new Configuration.Builder().mode(Input.Mode.PHONE).appid("app1").uid("host-7").calleeId("bob")
                .role(Input.Role.HOST).build());
        cameraFrame(startCamera(), 0x50);
        untilRemoteVideoShows(0x50);
        remoteSends("RTCCSTARTEDCAMERA");
        // With the guest's camera started and held, the host's touch draws. The test passes once
        // any RTCCDRAW reaches the remote party.
        remoteSends("RTCCSTARTEDHOLD");
        final View video = screen.get().findViewById(R.id.universal_consumer_view);
        final long now = SystemClock.uptimeMillis();
        final float y = video.getHeight() / 2f;
        // Down, move and up share one down time; the finger moves across the middle from 20 % to
        // 60 % of the width.
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, video.getWidth() * 0.2f, y, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, video.getWidth() * 0.6f, y, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, video.getWidth() * 0.6f, y, 0));
        until(() -> remoteGot().stream().anyMatch(payload -> payload.startsWith("RTCCDRAW")));
    }

    @Test
    public void theSurveyOpensItsLinkOnceTheCallIsOver() throws Exception {
        hostCall();
        ShadowJni.remoteHangup();
        until(() -> Universal.status() == Universal.Status.IDLE);
        // The survey is built from the recorded intent; on create it opens its link and finishes.
        final SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, started(SurveyActivity.class)).setup().get();
        final Intent browser = shadowOf(survey).getNextStartedActivity();
        assertTrue(survey.isFinishing());
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://survey.example/s/1"), browser.getData());
    }

    @Test
    public void withoutARemoteStateTheRemoteBarDoesNothing() throws Exception {
        openCallScreen(new Configuration.Builder().mode(Input.Mode.PHONE).appid("app1").uid("host-7").calleeId("bob")
                .role(Input.Role.HOST).caseId("case-42").buttonsRemote("0").remoteState(null).build());
        // The count before the tap: the tap must send nothing and leave the call ACTIVE.
        final int sent = remoteGot().size();
        click(MICRO, true);
        assertEquals(sent, remoteGot().size());
        assertEquals(Universal.Status.ACTIVE, Universal.status());
    }

    @Test
    public void theHostResumesAndPausesTheRecordingOfTheMeeting() throws Exception {
        registerAgent("reg-alice", "4321");
        final String mpid = meetingPointOf("a11ce0");
        openCallScreen(new Configuration.Builder().mode(Input.Mode.HOST).appid("app1").token("a11ce0").mpid(mpid)
                .role(Input.Role.HOST).recording(new Recording(false, false, true, false)).buttons("9,17").build());
        final RecordingModule recording = call.conference().recording();
        // The recording the server named starts paused, as it is not automatic.
        until(() -> recording.isPaused() && button(RECORDING_PAUSE_RESUME, false).isEnabled());
        click(RECORDING_PAUSE_RESUME);
        until(recording::isRecording);
        click(RECORDING_PAUSE_RESUME);
        until(recording::isPaused);
    }

    /** A meeting point the host made beforehand on the media cloud, signed in with this token. */
    private String meetingPointOf(String token) throws Exception {
        // Connects only to make the meeting point, then waits for IDLE so the session the test
        // starts finds the SDK free.
        final Rtcc rtcc = Rtcc.instance();
        rtcc.connect(User.internal("app1", token));
        until(() -> rtcc.user() != null && rtcc.user().status() == User.Status.REGISTERED);
        final MeetingPoint mp = rtcc.meetingPoint().create(MeetingPoint.Config.adhoc("Site visit", "Plant 3"));
        until(() -> mp.status() == MeetingPoint.Status.CREATED);
        rtcc.disconnect();
        until(() -> rtcc.status() == Rtcc.Status.IDLE);
        // The id is read after CREATED, once the meeting point exists on the cloud.
        return mp.id();
    }
}
