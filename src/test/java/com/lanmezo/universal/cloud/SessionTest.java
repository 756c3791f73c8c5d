/*
 * Drives the SDK's session end to end against the test cloud. Each test starts a session through
 * Universal.start with a link, an Intent, a Uri or a Configuration, then waits with until for a
 * status or an event. It then checks the recorded statuses, the call's type, the screens started
 * and the foreground notification. Two recorders take part: the inherited events sees every status
 * event for the whole test, while heard also takes errors and consent requests, but only between
 * register and unregister. The started and shown helpers drain Robolectric's queue of started
 * activities, so each check sees only starts made since the previous look.
 */
package com.lanmezo.universal.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.UniversalAgent;
import com.lanmezo.universal.consent.Consent;
import com.lanmezo.universal.consent.ConsentRequestEvent;
import com.lanmezo.universal.event.UniversalConfigurationErrorEvent;
import com.lanmezo.universal.event.UniversalConnectionErrorEvent;
import com.lanmezo.universal.event.UniversalStatusEvent;
import com.lanmezo.universal.internal.service.UniversalService;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Input;
import com.lanmezo.universal.ui.UniversalLoadingActivity;

import net.midanex.sdk.Call;
import net.midanex.sdk.Event;
import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import stubs.ShadowJni;

/**
 * The session (UniversalService) a host app starts from a link or a Configuration, from the reference
 * fetch and the consent to the call screen, its statuses, errors, notification and end.
 */
public class SessionTest extends CloudTestCase {

    /**
     * A fresh recorder per test instance; heard.all keeps every event it took, in order, including
     * status events.
     */
    private final Heard heard = new Heard();

    /** Universal.init, register and unregister. */
    @Test
    public void aListenerHearsTheSdkOnlyWhileRegistered() throws Exception {
        // The agent is read before this init, so the assertion below proves that a repeated init
        // keeps the existing SDK instead of building a new one.
        final UniversalAgent agent = Universal.agent();
        Universal.init(app);
        assertSame("a second init keeps the SDK", agent, Universal.agent());

        Universal.register(heard);
        Universal.start("https://support.example/unknown/link");
        // An unknown link goes through two statuses, INITIALIZING then IDLE, and never reaches
        // CONNECTING.
        until(() -> heard.of(UniversalStatusEvent.class).size() == 2);
        // The link names no mode the cloud knows, so the configuration error carries exactly the
        // MODE input.
        assertEquals(EnumSet.of(Input.MODE), heard.of(UniversalConfigurationErrorEvent.class).get(0).exception().errors());
        // Three events in all: the two status events plus the one configuration error.
        assertEquals(3, heard.all.size());

        Universal.unregister(heard);
        Universal.start("https://support.example/unknown/link");
        // heard is deaf now, so the wait counts on events instead: two statuses from the first
        // start plus two from this one make 4.
        until(() -> events.of(UniversalStatusEvent.class).size() == 4);
        // Still 3, so nothing from the second start reached the unregistered listener.
        assertEquals(3, heard.all.size());
    }

    /** A link starts the session. */
    @Test
    public void aLinkReachesTheCallScreenThroughInitializingAndConnecting() throws Exception {
        // The Intent overload takes the link from the VIEW intent's data; uid names the guest and
        // calleeid the user to call.
        Universal.start(new Intent(Intent.ACTION_VIEW, Uri.parse(cloud.url() + "call/call1Uid?uid=guest-7&calleeid=alice")));
        until(() -> Universal.is(Universal.Status.ACTIVE));
        // statuses() lists every status event since the test began, so this is the full path of
        // this single session.
        assertEquals("[INITIALIZING, CONNECTING, ACTIVE]", statuses());
        final Configuration configuration = UniversalService.getConfiguration();
        assertEquals(Input.Mode.PHONE, configuration.mode());
        assertEquals("Call an expert", configuration.usecase().name);
        // shown builds the started CallActivity from its own intent; a screen that finishes itself
        // during setup would fail here.
        assertFalse(shown(CallActivity.class).isFinishing());
    }

    /** An invitation's link joins its conference's meeting point, which the media cloud holds for its host. */
    @Test
    public void anInvitationLinkJoinsItsConferenceAsAnAttendee() throws Exception {
        Universal.start(cloud.url() + "call/meet1Pt?invitation=7");
        until(() -> Universal.is(Universal.Status.ACTIVE));
        // The configuration carries the meeting point id that the cloud resolved from the
        // invitation, not anything written in the link.
        assertEquals("mpMeet1Conference1Alice0000001", UniversalService.getConfiguration().mpid());
        final Call call = Rtcc.instance().call().get();
        assertEquals(Call.Type.CONFERENCE_ATTENDEE, call.type());
        // The list fills in asynchronously after the call starts, so the test waits for the host
        // to appear before reading it.
        until(() -> call.conference().participants().length == 1);
        assertEquals("alice", call.conference().participants()[0].uid());
    }

    /** The errors that end a session before its call. */
    @Test
    public void aBadLinkNoNetworkOrBadCredentialsEndTheSessionWithTheirError() throws Exception {
        Universal.register(heard);
        // an invitation to a meeting that is over
        Universal.start(cloud.url() + "call/meet1Pt?invitation=8");
        // Invitation 8 names a meeting that is over, so the session fails while it is being
        // configured.
        until(() -> heard.of(UniversalConfigurationErrorEvent.class).size() == 1);
        // The error set holds INVITATION alone, which points at the invitation rather than the
        // link's other inputs.
        assertEquals(EnumSet.of(Input.INVITATION), heard.of(UniversalConfigurationErrorEvent.class).get(0).exception().errors());

        final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be put back once the offline case is done.
        final NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the SDK reports NETWORK_UNAVAILABLE instead of contacting the
        // cloud.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Universal.start(Uri.parse(cloud.url() + "call/call1Uid?uid=guest-7&calleeid=alice"));
        until(() -> heard.of(UniversalConnectionErrorEvent.class).size() == 1);
        assertEquals(Universal.Error.NETWORK_UNAVAILABLE, heard.of(UniversalConnectionErrorEvent.class).get(0).error());
        // Restored before the third start; otherwise that start would fail on the network too,
        // instead of on its credentials.
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // an agent's link on a device where no agent registered
        Universal.start(cloud.url() + "call/guest2Ag?role=host&calleeid=guest-7");
        until(() -> heard.of(UniversalConnectionErrorEvent.class).size() == 2);
        // get(1) is the second connection error; index 0 is the network one above.
        assertEquals(Universal.Error.BAD_CREDENTIALS, heard.of(UniversalConnectionErrorEvent.class).get(1).error());
        // Each of the three starts shows INITIALIZING then IDLE, so none of them reached
        // CONNECTING.
        assertEquals("[INITIALIZING, IDLE, INITIALIZING, IDLE, INITIALIZING, IDLE]", statuses());
    }

    /** A Configuration starts the session. */
    @Test
    public void aConfigurationCallsAUidHostsAMeetingPointOrJoinsOne() throws Exception {
        // PHONE with a calleeId places an outbound call to alice.
        assertEquals(Call.Type.CALL_OUTBOUND,
                session(new Configuration.Builder().mode(Input.Mode.PHONE).appid("app1").uid("guest-7").calleeId("alice").build()));
        // The meeting point is created by host-1 straight through the media SDK, before any
        // session exists.
        final String mpid = meetingPointOf("host-1");
        // HOST with a token takes the host's side of that meeting point.
        assertEquals(Call.Type.CONFERENCE_HOST,
                session(new Configuration.Builder().mode(Input.Mode.HOST).appid("app1").token("c0ffee").mpid(mpid).build()));
        assertEquals(Call.Type.CONFERENCE_ATTENDEE,
                session(Configuration.parse("lanmezo://rtcc?mode=join&appid=app1&uid=guest-9&mpid=" + mpid)));
    }

    /** The ACD queue, and the consent asked by the loading screen's dialog. */
    @Test
    public void anAcdConfigurationWaitsOnTheLoadingScreenUntilAnAgentCalls() throws Exception {
        // The stubbed ACD has every agent busy and two callers already queued, so this session has
        // to wait in the queue.
        ShadowJni.acdAgentsBusy();
        ShadowJni.acdCallersWaiting("guest-3", "guest-5");
        Universal.register(heard);
        // displayname is URL-encoded, so the case is named "Case 33".
        Universal.start(Configuration.parse("lanmezo://rtcc?lanmezo=acd0Prod&displayname=Case%2033"));
        // Consent is asked before any queueing; nothing reaches CONNECTING until it is answered.
        until(() -> heard.of(ConsentRequestEvent.class).size() == 1);
        final UniversalLoadingActivity loading = shown(UniversalLoadingActivity.class);
        // The loading screen shows the consent as the latest dialog, so that dialog is the one
        // read here.
        final AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The agent will see your camera.", String.valueOf(((TextView) consent.findViewById(android.R.id.message)).getText()));
        // Pressing the positive button accepts the consent, which lets the session go on to the
        // queue.
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final TextView message = (TextView) loading.findViewById(R.id.universal_loading_message);
        // The queue position arrives asynchronously, so the message text is polled until it
        // matches.
        until(() -> "Position in queue: 2 of 3".equals(String.valueOf(message.getText())));
        // Waiting in the queue counts as CONNECTING, not ACTIVE.
        assertEquals(Universal.Status.CONNECTING, Universal.status());
        // An incoming call from the agent ends the wait; the call that results is inbound.
        ShadowJni.incomingCall("agent-25");
        until(() -> Universal.is(Universal.Status.ACTIVE));
        // Once the call is active, the loading screen finishes itself.
        assertTrue(loading.isFinishing());
        assertEquals(Call.Type.CALL_INBOUND, Rtcc.instance().call().get().type());
        assertNotNull(shown(CallActivity.class));
    }

    /** The session's notification. */
    @Test
    public void theNotificationFollowsTheSessionAndStopsItAsStopDoes() throws Exception {
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Universal.start(acd());
        // acd() has no agent answering, so the session stays in CONNECTING.
        until(() -> Universal.is(Universal.Status.CONNECTING));
        // While the session is only connecting, resume does not start the call screen.
        Universal.resume();
        assertTrue("no call screen before the call", started(CallActivity.class) == null);
        Notification notification = shadowOf(UniversalService.instance()).getLastForegroundNotification();
        assertEquals("Connecting to video assistance…", String.valueOf(shadowOf(notification).getContentTitle()));
        // While connecting, the single action aborts the session.
        assertEquals("Abort", String.valueOf(notification.actions[0].title));
        // Firing the action's PendingIntent stops the session, just as the user tapping Abort
        // would.
        notification.actions[0].actionIntent.send();
        until(() -> Universal.is(Universal.Status.IDLE));
        // Going back to IDLE removes the notification.
        assertEquals(0, shadowOf(notifications).size());

        Universal.start(cloud.url() + "call/call1Uid?uid=guest-7&calleeid=alice");
        until(() -> Universal.is(Universal.Status.ACTIVE));
        notification = shadowOf(UniversalService.instance()).getLastForegroundNotification();
        assertEquals("Video assistance call in progress", String.valueOf(shadowOf(notification).getContentTitle()));
        assertEquals("Hang up", String.valueOf(notification.actions[0].title));
        // Exactly one notification exists during the call; the earlier one was removed and not
        // left behind.
        assertEquals(1, shadowOf(notifications).size());
        // Drains the start made when the call became active, so the next check sees only what
        // resume starts.
        started(CallActivity.class);
        Universal.resume();
        assertNotNull("resume brings the call screen back", started(CallActivity.class));
        final Call call = Rtcc.instance().call().get();
        Universal.stop();
        until(() -> Universal.is(Universal.Status.IDLE));
        // A stop from the app ends the call with the LOCAL reason.
        assertEquals(Call.EndReason.LOCAL, call.endReason());
        assertEquals(0, shadowOf(notifications).size());
    }

    /** The app answers the consent with its own screen. */
    @Test
    public void theAppRefusesOrAcceptsTheConsentItIsAsked() throws Exception {
        Universal.register(heard);
        final String link = cloud.url() + "call/acd0Prod?displayname=Case%2018";
        Universal.start(link);
        until(() -> heard.of(ConsentRequestEvent.class).size() == 1);
        // The first consent request is the one this test refuses.
        final Consent refused = heard.of(ConsentRequestEvent.class).get(0).consent();
        assertEquals("Video call", refused.title());
        refused.refuse();
        until(() -> Universal.is(Universal.Status.IDLE));
        // Refusing the consent ends the session straight from INITIALIZING, with no CONNECTING.
        assertEquals("[INITIALIZING, IDLE]", statuses());
        // The case report reaches the cloud asynchronously, so the test waits for the refusal to
        // show up in it.
        until(() -> lastCaseReportStates().contains("consent-denied"));

        Universal.start(link);
        until(() -> heard.of(ConsentRequestEvent.class).size() == 2);
        // get(1) is the second start's request; get(0) still holds the refused one.
        heard.of(ConsentRequestEvent.class).get(1).consent().accept();
        until(() -> Universal.is(Universal.Status.CONNECTING));
        until(() -> lastCaseReportStates().contains("consent-accepted"));
    }

    // helpers

    private String lastCaseReportStates() {
        // The states array as JSON text, so contains() below matches a state's name anywhere in
        // it.
        return lastCaseReport().getAsJsonArray("states").toString();
    }

    private static Configuration acd() {
        // An ACD_EXTERNAL configuration for guest-7, with the mask and value the ACD matches on.
        return new Configuration.Builder().mode(Input.Mode.ACD_EXTERNAL).appid("app1").uid("guest-7").acdMask(0xffL).acdValue(0x25L).build();
    }

    /** Runs a session of this configuration to its call, then stops it; returns the call's type. */
    private Call.Type session(Configuration configuration) throws Exception {
        // The type is read while the call is active, and the session is then stopped and waited to
        // IDLE, so the next call can start a new session.
        Universal.start(configuration);
        until(() -> Universal.is(Universal.Status.ACTIVE));
        final Call.Type type = Rtcc.instance().call().get().type();
        Universal.stop();
        until(() -> Universal.is(Universal.Status.IDLE));
        return type;
    }

    /** A meeting point that this user of the media cloud made, as an agent's console would. */
    private String meetingPointOf(String uid) throws Exception {
        // Uses the media SDK directly, with no Universal session, to play the host's console.
        final Rtcc rtcc = Rtcc.instance();
        // The connect returns at once; registration finishes later, hence the wait that follows.
        final User user = rtcc.connect(User.external("app1", uid));
        until(() -> user.status() == User.Status.REGISTERED);
        final MeetingPoint mp = rtcc.meetingPoint().create(MeetingPoint.Config.adhoc("Site visit", "Plant 4"));
        until(() -> mp.status() == MeetingPoint.Status.CREATED);
        // The connection is released and the SDK waited back to IDLE before the id is returned, so
        // the session that follows starts from an idle SDK.
        rtcc.disconnect();
        until(() -> rtcc.status() == Rtcc.Status.IDLE);
        return mp.id();
    }

    private String statuses() {
        // Statuses in the order they arrived, rendered by List.toString as "[INITIALIZING, IDLE]".
        final List<Universal.Status> statuses = new ArrayList<>();
        for (UniversalStatusEvent event : events.of(UniversalStatusEvent.class)) statuses.add(event.status());
        return statuses.toString();
    }

    /** The last start of that screen since the last look, null when none. */
    private Intent started(Class<? extends Activity> screen) {
        // Every queued start is consumed, matching or not, and the last match wins; a later call
        // sees only newer starts.
        Intent intent, found = null;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Matches on the component's class name, so a start aimed at another screen is
            // skipped.
            if (intent.getComponent().getClassName().equals(screen.getName())) found = intent;
        }
        return found;
    }

    /** Shows the screen the SDK started. */
    private <T extends Activity> T shown(Class<T> screen) {
        // The SDK's own intent is reused, so the screen is created with the extras it was started
        // with.
        final Intent intent = started(screen);
        assertNotNull(screen.getSimpleName() + " started", intent);
        // setup() runs the screen through create, start and resume, as the system would.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A listener of the host app's own, which also hears the session's errors and consent requests. */
    public static class Heard extends Events {
        /**
         * Each handler keeps its event in all, so tests read them by type through of().
         */
        @Event public void on(UniversalConfigurationErrorEvent e) { all.add(e); }
        @Event public void on(UniversalConnectionErrorEvent e) { all.add(e); }
        @Event public void on(ConsentRequestEvent e) { all.add(e); }
    }
}
