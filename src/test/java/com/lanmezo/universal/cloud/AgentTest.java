/*
 * Exercises the agent side of the SDK against the stub cloud server from the test base. It covers
 * registration with a PIN, fetching the guest, agent and ACD usecases, inviting guests by SMS,
 * email and link, revoking an invite, calling another agent and unregistering. Outcomes are
 * checked in three places: callbacks resolved into awaited Result objects, the events recorded by
 * the base class, and the documents the stub server stored, read through cloud.stored. The invite
 * helper returns only once the agent's pending case report carries that invite's suffix, so the
 * next step starts from a settled case.
 */
package com.lanmezo.universal.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.gson.JsonObject;
import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.UniversalAgent;
import com.lanmezo.universal.agent.event.UniversalAgentFetchUsecasesEvent;
import com.lanmezo.universal.agent.event.UniversalAgentRegistrationEvent;
import com.lanmezo.universal.agent.event.UniversalAgentUnregistrationEvent;
import com.lanmezo.universal.agent.model.AgentCall;
import com.lanmezo.universal.agent.model.GuestInvite;
import com.lanmezo.universal.agent.model.GuestUsecase;
import com.lanmezo.universal.internal.agent.Agent;
import com.lanmezo.universal.logs.ActivityLog;
import com.lanmezo.universal.logs.EmailInviteLog;
import com.lanmezo.universal.logs.SmsInviteLog;
import com.lanmezo.universal.logs.UrlInviteLog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.CloudServer;

/** The agent API, through Universal.agent() and AgentClient. */
public class AgentTest extends CloudTestCase {

    @Test
    public void registersInvitesGuestsRevokesCallsAnAgentAndUnregisters() throws Exception {
        // With PIN 4321 the registration succeeds, the agent becomes available and the fetched
        // usecases are readable, each step raising a successful event.
        registerAgent("reg-alice", "4321");
        assertTrue(Universal.agent().isAvailable());
        final GuestUsecase guests = Universal.agent().getGuestUsecase();
        assertEquals(4, guests.id());
        assertEquals("agent2Ag", Universal.agent().getAgentUsecase().hash());
        assertEquals("acd0Prod", Universal.agent().getAcdUsecase().hash());
        assertTrue(events.of(UniversalAgentRegistrationEvent.class).get(0).isSuccess());
        assertTrue(events.of(UniversalAgentFetchUsecasesEvent.class).get(0).isSuccess());

        invite(GuestInvite.sms(guests, "+33612345678").displayName("Mr Smith").reference("Case 42").build(), null);
        invite(GuestInvite.email(guests, "smith@mail.example").displayName("Mr Smith").build(), null);
        final String[] url = new String[1];
        final GuestInvite link = GuestInvite.url(guests).reference("Case 43").build();
        // Only this invite passes a one-slot array, so the helper builds the URL callback that
        // writes the link into url[0].
        invite(link, url);
        // The invite link opens the guest's usecase, waiting for this agent on the invite's suffix.
        final Uri uri = Uri.parse(url[0]);
        assertEquals("/call/guest2Ag", uri.getPath());
        assertEquals(link.suffix(), uri.getQueryParameter("suffix"));
        assertEquals("alice", uri.getQueryParameter("uid"));
        // Two notifications are stored, one per SMS or email invite, in sending order: the first
        // carries media sms, the second the email address as its recipient.
        final List<JsonObject> sent = cloud.stored("notifications");
        assertEquals("sms", sent.get(0).getAsJsonArray("messages").get(0).getAsJsonObject().get("media").getAsString());
        assertEquals("smith@mail.example", sent.get(1).getAsJsonArray("messages").get(0).getAsJsonObject().get("to").getAsString());
        assertEquals(2, sent.size());
        // Logs come newest first, so the three invites read back as link, email, then SMS.
        final List<ActivityLog> logs = Universal.logs().get();
        assertEquals(3, logs.size());
        assertTrue(logs.get(0) instanceof UrlInviteLog);
        assertTrue(logs.get(1) instanceof EmailInviteLog);
        assertEquals("+33612345678", ((SmsInviteLog) logs.get(2)).phone());

        // Each invite opened a case; the last one can be revoked, which closes its case.
        final Result revoked = new Result();
        // Both callback methods resolve the same Result, so the await below returns whichever
        // outcome the SDK reports.
        Universal.agent().revokeInvite(link, new UniversalAgent.RevokeInviteCallback() {
            @Override
            public void onRevokeInviteSuccess() {
                revoked.done(true);
            }

            @Override
            public void onRevokeInviteFailure() {
                revoked.done(false);
            }
        });
        assertTrue(revoked.await());
        // Two of the three stored invites remain after the link invite is revoked.
        assertEquals(2, cloud.stored("mobileInvites").size());
        JsonObject found = null;
        // The link's case report is the one whose suffix object holds the link's suffix; if
        // several matched, the last would be kept.
        for (JsonObject report : cloud.stored("caseReports")) {
            if (report.has("suffix") && link.suffix().equals(report.getAsJsonObject("suffix").get("value").getAsString())) found = report;
        }
        final JsonObject linkCase = found;
        // The case's states may still be growing, so the test waits for two before comparing the
        // exact list of created then deleted.
        until(() -> linkCase.getAsJsonArray("states").size() == 2);
        assertEquals("[\"suffix-created\",\"suffix-deleted\"]", linkCase.getAsJsonArray("states").toString());

        // Calling another agent asks the server to push the call request to that agent.
        Universal.agent().callAgent(new AgentCall(Universal.agent().getAgentUsecase(), "bob"));
        // The push to bob is stored by the stub server; its message's from field is the calling
        // agent's uid, alice, as in the invite link.
        until(() -> notificationTo("bob") != null);
        assertEquals("alice", notificationTo("bob").getAsJsonArray("messages").get(0).getAsJsonObject().get("from").getAsString());
        // The outgoing agent call leaves the SDK connecting; stopping it brings it back to idle
        // before the agent unregisters.
        assertEquals(Universal.Status.CONNECTING, Universal.status());
        Universal.stop();
        until(() -> Universal.status() == Universal.Status.IDLE);

        final Result unregistered = new Result();
        Universal.agent().unregister(new UniversalAgent.UnregisterCallback() {
            @Override
            public void onUnregisterSuccess() {
                unregistered.done(true);
            }

            @Override
            public void onUnregisterFailure() {
                unregistered.done(false);
            }
        });
        // After a successful unregister the agent is unavailable, its guest usecase is null and
        // the invite logs are emptied.
        assertTrue(unregistered.await());
        until(() -> !events.of(UniversalAgentUnregistrationEvent.class).isEmpty());
        assertFalse(Universal.agent().isAvailable());
        assertNull(Universal.agent().getGuestUsecase());
        assertTrue(Universal.logs().get().isEmpty());
    }

    @Test
    public void aWrongPinGivesTheRegistrationError() throws Exception {
        // A wrong PIN makes register return false, raises a failed registration event, shows the
        // registration error as a toast and leaves no agent available.
        assertFalse(register("reg-alice", "0000"));
        until(() -> !events.of(UniversalAgentRegistrationEvent.class).isEmpty());
        assertFalse(events.of(UniversalAgentRegistrationEvent.class).get(0).isSuccess());
        assertEquals(app.getString(R.string.universal_agent_registration_error), ShadowToast.getTextOfLatestToast());
        assertFalse(Universal.agent().isAvailable());
    }

    @Test
    public void aSessionTokenTheServerDoesNotKnowIsRefusedAndDropsTheUsecases() throws Exception {
        // Replacing the stub server makes the session from this registration unknown: the fetch
        // returns false, the usecases are cleared and a second, failed fetch event follows the one
        // from registration.
        registerAgent("reg-alice", "4321");
        // Another server, which never gave this session.
        cloud.close();
        cloud = CloudServer.start();
        assertFalse(fetchUsecases());
        assertNull(Universal.agent().getGuestUsecase());
        assertFalse(Universal.agent().isAvailable());
        until(() -> events.of(UniversalAgentFetchUsecasesEvent.class).size() == 2);
        assertFalse(events.of(UniversalAgentFetchUsecasesEvent.class).get(1).isSuccess());
    }

    /**
     * A link invite given the plain callback, which has no method to receive the link, must still
     * report success and open its case.
     */
    @Test
    public void aLinkInviteAnswersACallbackThatDoesNotTakeTheLink() throws Exception {
        registerAgent("reg-alice", "4321");
        invite(GuestInvite.url(Universal.agent().getGuestUsecase()).build(), null);
    }

    /**
     * Sends the invite and waits for the case it opens, which the agent keeps as the pending one. Without a url array
     * to fill, the callback is a plain one that does not take the link.
     */
    private void invite(final GuestInvite invite, final String[] url) throws Exception {
        final Result invited = new Result();
        final UniversalAgent.InviteGuestCallback answer = new UniversalAgent.InviteGuestCallback() {
            @Override
            public void onInviteGuestSuccess() {
                invited.done(true);
            }

            @Override
            public void onInviteGuestFailure() {
                invited.done(false);
            }
        };
        // The URL callback forwards success and failure to the plain one, so both shapes resolve
        // the one Result awaited below.
        Universal.agent().inviteGuest(invite, url == null ? answer : new UniversalAgent.InviteGuestUrlCallback() {
            @Override
            public void onInviteGuestUrl(String link) {
                url[0] = link;
            }

            @Override
            public void onInviteGuestSuccess() {
                answer.onInviteGuestSuccess();
            }

            @Override
            public void onInviteGuestFailure() {
                answer.onInviteGuestFailure();
            }
        });
        assertTrue(invited.await());
        // Done only when the pending case report's suffix equals this invite's, so the pending
        // report of a previous invite is not taken for this one.
        until(() -> Agent.getPendingCaseReport(app) != null && invite.suffix().equals(Agent.getPendingCaseReport(app).suffix));
    }
}
