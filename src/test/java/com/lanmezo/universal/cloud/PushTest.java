/*
 * Tests push handling by delivering messages to UniversalFcmListenerService the way the push
 * service would. push() starts the service with a messaging-event intent carrying one data key. It
 * then waits until Pushed has recorded one more UniversalFcmMessageEvent than before. The tests
 * check notifications found by id and by URL tag, the case reports and push tokens the cloud
 * stored, and the activity logs. guestReadyLink invites a guest and builds the URL the server
 * pushes once that guest waits. suffix, caseOf and guestReady tie that URL to its case report and
 * its notification. prompt sends a notification's full-screen intent and opens
 * UniversalAgentCallPendingActivity to reach its dialog.
 */
package com.lanmezo.universal.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.UniversalAgent;
import com.lanmezo.universal.agent.UniversalAgentCallPendingActivity;
import com.lanmezo.universal.agent.event.UniversalAgentCallRequestEvent;
import com.lanmezo.universal.agent.event.UniversalAgentFcmTokenUpdateEvent;
import com.lanmezo.universal.agent.event.UniversalAgentGuestReadyEvent;
import com.lanmezo.universal.agent.model.AgentCall;
import com.lanmezo.universal.agent.model.GuestInvite;
import com.lanmezo.universal.internal.agent.Agent;
import com.lanmezo.universal.internal.api.model.LanmeZoCredentials;
import com.lanmezo.universal.internal.fcm.Fcm;
import com.lanmezo.universal.internal.fcm.UniversalFcmListenerService;
import com.lanmezo.universal.internal.fcm.UniversalFcmMessageEvent;
import com.lanmezo.universal.logs.ActivityLog;
import com.lanmezo.universal.logs.AgentCallLog;
import com.lanmezo.universal.logs.GuestCallLog;

import net.midanex.sdk.Event;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.ShadowJni;

/**
 * Push messages, delivered to UniversalFcmListenerService as the push service does, and the agent's answers to
 * them (notification buttons, full-screen prompt).
 */
public class PushTest extends CloudTestCase {

    /**
     * Kept apart from the base events recorder; listen registers it as well, so both receive
     * Universal events.
     */
    private final Pushed pushed = new Pushed();

    @Before
    public void listen() {
        Universal.register(pushed);
    }

    @Test
    public void theTokenIsFetchedForTheRegistrationAndANewOneUpdatesTheCloud() throws Exception {
        // No token is stored before registering; registration fetches one and sends it to the
        // cloud under the agent's login.
        assertNull(Fcm.getToken(app));
        registerAgent("reg-alice", "4321");
        assertNotNull(Fcm.getToken(app));
        assertEquals(Fcm.getToken(app), cloud.pushToken("alice"));

        // A new-token intent stands for a token refresh: the SDK must send it to the cloud, post a
        // successful update event and mark the token as synced.
        app.startService(listener(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, "token-2"));
        until(() -> !pushed.of(UniversalAgentFcmTokenUpdateEvent.class).isEmpty());
        assertTrue(pushed.of(UniversalAgentFcmTokenUpdateEvent.class).get(0).isSuccess());
        assertEquals("token-2", cloud.pushToken("alice"));
        assertTrue(Fcm.isSync(app));
    }

    @Test
    public void aPingShowsItsTitleAndText() throws Exception {
        // The text holds HTML markup, and the notification must show it with the tags removed.
        push("ping", "{\"title\":\"Maintenance\",\"text\":\"<b>Tonight</b> at 22:00\"}");
        final Notification ping = notifications().getNotification(R.id.universal_ping_notification_id);
        assertEquals("Maintenance", ping.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tonight at 22:00", ping.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void agentInvalidatedAndAgentRemovedDropTheCredentials() throws Exception {
        // The agent registers again on each pass, because the previous push dropped its
        // credentials.
        for (String key : new String[]{"agent_invalidated", "agent_removed"}) {
            registerAgent("reg-alice", "4321");
            push(key, "");
            assertNull(LanmeZoCredentials.get(app));
            assertFalse(Universal.agent().isAvailable());
        }
    }

    @Test
    public void aGuestReadyPushRingsAndEachNotificationsButtonsAnswerItsOwnMessage() throws Exception {
        registerAgent("reg-alice", "4321");
        // Two guests invited; the second is the agent's pending case.
        final String first = guestReadyLink(), second = guestReadyLink();
        push("guest_ready", "{\"url\":\"" + first + "\"}");
        push("guest_ready", "{\"url\":\"" + second + "\"}");
        // Events are recorded in delivery order, so index 1 belongs to the second push.
        assertEquals(second, pushed.of(UniversalAgentGuestReadyEvent.class).get(1).message().url());
        // Guest-ready notifications are tagged with their URL, so each pushed message has its own
        // notification.
        final Notification ringing = guestReady(first);
        assertEquals(Notification.CATEGORY_CALL, ringing.category);
        assertNotNull(ringing.fullScreenIntent);
        // actions[0] denies; the accept path below uses actions[1].
        assertEquals(app.getString(R.string.universal_agent_notification_guest_ready_deny), ringing.actions[0].title.toString());
        // caseOf returns the cloud's stored object itself, so this array grows as the cloud
        // records new states, which is why until can poll its size.
        final JsonArray states = caseOf(second).getAsJsonArray("states");
        until(() -> states.size() == 2);
        assertEquals("received-notification", states.get(1).getAsString());

        // Denying the first message removes only its notification and logs an unsuccessful guest
        // call with its suffix; the second keeps ringing.
        ringing.actions[0].actionIntent.send();
        until(() -> guestReady(first) == null);
        assertEquals(suffix(first), guestCallLog().suffix());
        assertFalse(guestCallLog().success());
        assertNotNull(guestReady(second));

        // Accepting starts the call and clears the notification; after the remote hangup, the
        // newest guest call log carries the second suffix.
        guestReady(second).actions[1].actionIntent.send();
        until(() -> Universal.status() == Universal.Status.ACTIVE);
        assertNull(guestReady(second));
        assertEquals("call-accepted", states.get(2).getAsString());
        ShadowJni.remoteHangup();
        until(() -> Universal.status() == Universal.Status.IDLE);
        assertEquals(suffix(second), guestCallLog().suffix());
    }

    @Test
    public void eachFullScreenPromptAnswersItsOwnMessageAndReportsTheCase() throws Exception {
        registerAgent("reg-alice", "4321");
        final String first = guestReadyLink(), second = guestReadyLink();
        push("guest_ready", "{\"url\":\"" + first + "\"}");
        push("guest_ready", "{\"url\":\"" + second + "\"}");
        final JsonArray states = caseOf(second).getAsJsonArray("states");
        until(() -> states.size() == 2);

        // Declining through the prompt adds "call-declined" to the second case and removes only
        // that message's notification.
        prompt(second).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        until(() -> states.size() == 3);
        assertEquals("call-declined", states.get(2).getAsString());
        assertNull(guestReady(second));
        assertNotNull(guestReady(first));

        prompt(first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> Universal.status() == Universal.Status.ACTIVE);
        assertNull(guestReady(first));
        ShadowJni.remoteHangup();
        until(() -> Universal.status() == Universal.Status.IDLE);
        assertEquals(suffix(first), guestCallLog().suffix());
    }

    @Test
    public void anAgentCallRequestRingsAndIsDeniedWhenLeftUnansweredForAMinute() throws Exception {
        // Alice asks the server to push her call request to Bob.
        registerAgent("reg-alice", "4321");
        // The request reaches the cloud as a stored notification to the callee; the SDK is then
        // stopped so that the same process can register as the callee.
        Universal.agent().callAgent(new AgentCall(Universal.agent().getAgentUsecase(), "bob"));
        until(() -> notificationTo("bob") != null);
        Universal.stop();
        until(() -> Universal.status() == Universal.Status.IDLE);

        // Bob's device gets the push the server forms from it.
        registerAgent("reg-bob", "8765");
        // The stored notification supplies the push key (mode), the usecase id and the URL
        // parameters.
        final JsonObject request = notificationTo("bob");
        final JsonObject parameters = request.getAsJsonObject("url_parameters");
        assertEquals(request.get("usecase").getAsInt(), Universal.agent().getAgentUsecase().id());
        // Rebuilt from the cloud URL, the usecase hash and the stored parameters, and then pushed
        // as the message's url.
        final String url = cloud.url() + "call/" + Universal.agent().getAgentUsecase().hash() + "?role="
                + parameters.get("role").getAsString() + "&calleeid=" + parameters.get("calleeid").getAsString();
        push(request.get("mode").getAsString(), "{\"url\":\"" + url + "\"}");
        assertEquals(url, pushed.of(UniversalAgentCallRequestEvent.class).get(0).message().url());
        // The call request notification is tagged with its URL.
        final Notification ringing = notifications().getNotification(url, R.id.universal_agent_call_request_notification_id);
        assertEquals(app.getString(R.string.universal_agent_notification_agent_call_request_accept), ringing.actions[1].title.toString());
        assertNotNull(ringing.fullScreenIntent);

        // Advancing the main looper's clock by a minute fires the unanswered timeout, which
        // removes the notification and logs a failed agent call from the caller as the first log.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        until(() -> notifications().getNotification(url, R.id.universal_agent_call_request_notification_id) == null);
        final AgentCallLog denied = (AgentCallLog) Universal.logs().get().get(0);
        assertEquals("alice", denied.agent());
        assertFalse(denied.success());
    }

    /** The push service delivers a message with this data to the app's messaging service. */
    private void push(String key, String value) throws Exception {
        // Counting first means the wait is for this message's event, not for an earlier one.
        final int delivered = pushed.of(UniversalFcmMessageEvent.class).size();
        app.startService(listener(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra(key, value));
        until(() -> pushed.of(UniversalFcmMessageEvent.class).size() > delivered);
    }

    /**
     * An explicit class, so runStartedServices builds this service without resolving the intent.
     */
    private Intent listener(String action) {
        return new Intent(action).setClass(app, UniversalFcmListenerService.class);
    }

    /**
     * Invites a guest by link; returns the link the server pushes to the agent once that guest waits: a call to the
     * guest's _uid_suffix on the invite's usecase.
     */
    private String guestReadyLink() throws Exception {
        // A one-element array, so the anonymous callback can set the link.
        final String[] link = new String[1];
        final GuestInvite invite = GuestInvite.url(Universal.agent().getGuestUsecase()).build();
        Universal.agent().inviteGuest(invite, new UniversalAgent.InviteGuestUrlCallback() {
            @Override
            public void onInviteGuestUrl(String url) {
                link[0] = url;
            }

            @Override
            public void onInviteGuestSuccess() {
            }

            @Override
            public void onInviteGuestFailure() {
            }
        });
        // Waits for both the link and the pending case report for this invite, so the invite made
        // last becomes the pending case.
        until(() -> link[0] != null && Agent.getPendingCaseReport(app) != null
                && invite.suffix().equals(Agent.getPendingCaseReport(app).suffix));
        final Uri uri = Uri.parse(link[0]);
        // With uid "u1" and suffix "s9", the query ends in calleeid=_u1_s9; the leading slash is
        // dropped because cloud.url() is followed directly by a path.
        return cloud.url() + uri.getPath().substring(1) + "?role=host&calleeid=_" + uri.getQueryParameter("uid") + "_" + invite.suffix();
    }

    private static String suffix(String guestReadyLink) {
        // Takes the text after the last underscore: "_u1_s9" gives "s9".
        return guestReadyLink.substring(guestReadyLink.lastIndexOf('_') + 1);
    }

    private JsonObject caseOf(String guestReadyLink) {
        for (JsonObject report : cloud.stored("caseReports")) {
            // A report matches when its "suffix" object's "value" equals the suffix as a JSON
            // string; the stored object is returned, not a copy, and null when none matches.
            if (report.has("suffix") && new JsonPrimitive(suffix(guestReadyLink)).equals(report.getAsJsonObject("suffix").get("value"))) {
                return report;
            }
        }
        return null;
    }

    private Notification guestReady(String url) {
        return notifications().getNotification(url, R.id.universal_guest_ready_notification_id);
    }

    /** The user taps the ringing notification: its full-screen prompt opens. */
    private AlertDialog prompt(String url) throws Exception {
        // Cleared so that the next started activity is the one the full-screen intent opens.
        shadowOf(app).clearNextStartedActivities();
        guestReady(url).fullScreenIntent.send();
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(UniversalAgentCallPendingActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the activity's lifecycle so its dialog is shown, and the latest dialog is
        // taken as its prompt.
        Robolectric.buildActivity(UniversalAgentCallPendingActivity.class, intent).setup();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The newest guest call in the agent's activity log. */
    private GuestCallLog guestCallLog() {
        // Returns the first GuestCallLog in the order logs() gives, taken as the newest.
        for (ActivityLog log : Universal.logs().get()) {
            if (log instanceof GuestCallLog) return (GuestCallLog) log;
        }
        return null;
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The push events too. */
    public static class Pushed extends Events {
        /**
         * Records delivered push messages, so push() can count them.
         */
        @Event public void on(UniversalFcmMessageEvent e) { all.add(e); }
        @Event public void on(UniversalAgentGuestReadyEvent e) { all.add(e); }
        @Event public void on(UniversalAgentCallRequestEvent e) { all.add(e); }
        @Event public void on(UniversalAgentFcmTokenUpdateEvent e) { all.add(e); }
    }
}
