/*
 * Exercises the SDK's call module on a session opened by the test base. It covers an outbound call
 * through its status sequence to a local hangup, and inbound calls that are accepted, ended by the
 * remote side, or denied. It also covers audio mute and routing, the audio teardown when a call
 * ends, start/stop requests queued on the audio thread, and the cases where create() makes no
 * call. ShadowJni stands in for the remote side's actions. Each step waits with until() for state
 * that changes asynchronously, then asserts on it.
 */
package net.midanex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import net.midanex.sdk.AudioModule;
import net.midanex.sdk.Call;
import net.midanex.sdk.User;
import net.midanex.sdk.event.call.AudioEvent;
import net.midanex.sdk.event.call.AudioRouteEvent;
import net.midanex.sdk.event.call.StatusEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.ShadowJni;

/** Calls (outbound, inbound) and their audio; calls the SDK refuses. */
public class CallTest extends RtccTestCase {

    @Test
    public void outboundCallRingsGoesActiveAndHangsUp() throws Exception {
        connect(User.internal("app1", "c0ffee"));
        rtcc.call().create("bob", new Call.Parameters().video(false));
        final Call call = rtcc.call().get();
        // Waiting for ACTIVE means every status event of the call has been posted before the
        // sequence is compared.
        until(() -> call.status() == Call.Status.ACTIVE);

        // statuses() lists every call StatusEvent in arrival order, so this also proves no state
        // was skipped or repeated.
        assertEquals(Arrays.asList(Call.Status.CREATING, Call.Status.PROCEEDING, Call.Status.RINGING, Call.Status.ACTIVE), statuses());
        assertEquals("bob", call.participant().displayName());
        assertEquals(Call.RemoteType.WEBRTC, call.remoteType());
        // The call was created with video(false), so it sends no video and the outgoing video rate
        // below is 0.
        assertFalse(call.video().isSending());
        final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The device audio mode changes asynchronously once the call's audio starts, hence the
        // wait rather than an assert.
        until(() -> audio.getMode() == AudioManager.MODE_IN_COMMUNICATION);
        final Call.QualityIndicator quality = call.qualityIndicator();
        assertNotNull(quality);
        assertEquals(0, quality.local);
        assertEquals(0f, call.stats().videoRateOut, 0f);

        call.hangup();
        until(() -> call.status() == Call.Status.ENDED);
        assertEquals(Call.EndReason.LOCAL, call.endReason());
        // After the call ends the module no longer returns it as the current call.
        assertNull(rtcc.call().get());
    }

    @Test
    public void inboundCallsAreAcceptedEndedByTheRemoteOrDenied() throws Exception {
        connect(User.internal("app1", "c0ffee"));
        ShadowJni.incomingCall("carol");
        // get() stays null until the incoming call arrives, so both conditions are needed before
        // reading its status.
        until(() -> rtcc.call().get() != null && rtcc.call().get().status() == Call.Status.RINGING);
        final Call first = rtcc.call().get();
        assertEquals(Call.Type.CALL_INBOUND, first.type());
        assertEquals("carol", first.key());

        first.accept();
        until(() -> first.status() == Call.Status.ACTIVE);
        // A hangup from the far side gives REMOTE as the end reason, whereas the denied call below
        // ends as LOCAL.
        ShadowJni.remoteHangup();
        until(() -> first.status() == Call.Status.ENDED);
        assertEquals(Call.EndReason.REMOTE, first.endReason());

        ShadowJni.incomingCall("dave");
        until(() -> rtcc.call().get() != null && rtcc.call().get().status() == Call.Status.RINGING);
        final Call second = rtcc.call().get();
        second.deny();
        until(() -> second.status() == Call.Status.ENDED);
        assertEquals(Call.EndReason.LOCAL, second.endReason());
        // The denied call never became active, so its active duration is 0.
        assertEquals(0, second.activeDuration());
    }

    @Test
    public void audioMutesRoutesAndStopsWithTheCall() throws Exception {
        final Call call = callActive("bob");
        final AudioModule audio = call.audio();

        audio.muteRecorder(true);
        // Mute is applied asynchronously; the AudioEvent marks that it has been applied and the
        // state can be read.
        until(() -> events.last(AudioEvent.class) != null);
        assertTrue(audio.isRecorderMuted());
        audio.mutePlayer(true);
        until(audio::isPlayerMuted);
        audio.muteRecorder(false);
        until(() -> !audio.isRecorderMuted());

        // Whatever route next() gives from the current one; the assertions only need it to be the
        // route applied.
        final AudioModule.AudioRoute other = audio.route().next();
        audio.route(other);
        until(() -> events.last(AudioRouteEvent.class) != null);
        assertEquals(other, events.last(AudioRouteEvent.class).route());
        final AudioManager manager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The speakerphone is on exactly when the chosen route is SPEAKER, and off for any other
        // route.
        assertEquals(other == AudioModule.AudioRoute.SPEAKER, manager.isSpeakerphoneOn());

        // The audio stops with the call: the device's audio mode is normal again and the focus released.
        call.hangup();
        // The audio thread sets the mode, then abandons the focus: both are awaited.
        until(() -> manager.getMode() == AudioManager.MODE_NORMAL
                && shadowOf(manager).getLastAbandonedAudioFocusRequest() != null);
    }

    @Test
    public void audioAskedToStartThenStopEndsStopped() throws Exception {
        final AudioModule audio = callActive("bob").audio();
        final AudioManager manager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        until(() -> manager.getMode() == AudioManager.MODE_IN_COMMUNICATION);
        // The audio thread runs the requests in turn: a mute asked after them is heard once they have run.
        audio.onStop();
        // The mute is queued after the stop, so once it is seen the stop has already run.
        audio.muteRecorder(true);
        until(audio::isRecorderMuted);

        // Start then stop are queued back to back; the final state must be stopped, with the
        // device back in MODE_NORMAL.
        audio.onStart();
        audio.onStop();
        audio.muteRecorder(false);
        until(() -> !audio.isRecorderMuted());
        assertEquals(AudioManager.MODE_NORMAL, manager.getMode());
    }

    @Test
    public void callsAreRefusedWhileNotConnectedOrToAnInvalidOrForeignUid() throws Exception {
        // Not connected yet, so create() makes no call.
        rtcc.call().create("bob");
        assertNull(rtcc.call().get());

        connect(User.sixDigits("app1", "123456"));
        // For a six-digit user, "bob smith" is refused, and so is "654321", a six-digit uid other
        // than the user's own; the user's own "123456" gives an active call below.
        rtcc.call().create("bob smith");
        assertNull(rtcc.call().get());
        rtcc.call().create("654321");
        assertNull(rtcc.call().get());

        rtcc.call().create("123456");
        until(() -> rtcc.call().get() != null && rtcc.call().get().status() == Call.Status.ACTIVE);
    }

    /**
     * Collects the status of each call StatusEvent in the order events.of() returns them.
     */
    private List<Call.Status> statuses() {
        final List<Call.Status> statuses = new ArrayList<>();
        for (StatusEvent event : events.of(StatusEvent.class)) statuses.add(event.status());
        return statuses;
    }
}
