/*
 * Tests the data channel, the roster with presence, and the ACD queue, with ShadowJni playing the
 * remote party. Each step acts through rtcc or ShadowJni, then calls until(), which pumps the
 * engine thread and main looper until the awaited event is in events. Only then does the step
 * assert on the newest event of that type. Checks on events.last hold only once until() has
 * returned for that event type.
 */
package net.midanex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.midanex.sdk.AcdModule;
import net.midanex.sdk.Call;
import net.midanex.sdk.User;
import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.event.datachannel.DataChannelAckEvent;
import net.midanex.sdk.event.datachannel.DataChannelInBandEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.event.presence.PresenceRequestEvent;
import net.midanex.sdk.event.presence.PresenceUpdateEvent;
import net.midanex.sdk.event.presence.RosterEvent;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubs.ShadowJni;

/** The data channel, presence and roster, the ACD queue. */
public class MessagingTest extends RtccTestCase {

    @Test
    public void messagesReachThePeerAndComeBackWithAcks() throws Exception {
        // Data channel sends need an active call, so this connects and waits until bob has
        // answered.
        final Call call = callActive("bob");

        assertTrue(rtcc.dataChannel().send("hello", 7, "bob"));
        // The ack carries back the id 7 given to send and the uid it was sent to.
        until(() -> events.last(DataChannelAckEvent.class) != null);
        assertEquals(7, events.last(DataChannelAckEvent.class).id());
        assertEquals("bob", events.last(DataChannelAckEvent.class).uid());

        // ShadowJni sends as bob, with message id 9; acking it with 3 is what reaches the peer as
        // "ack bob 9 3".
        ShadowJni.remoteSendOutOfBand("bob", 9, "hi".getBytes());
        until(() -> events.last(DataChannelOutOfBandEvent.class) != null);
        final DataChannelOutOfBandEvent message = events.last(DataChannelOutOfBandEvent.class);
        assertEquals("hi", new String(message.payload()));
        assertTrue(message.ack(3));

        assertTrue(rtcc.dataChannel().sendInBand("ping"));
        ShadowJni.remoteSendInBand("pong".getBytes());
        until(() -> events.last(DataChannelInBandEvent.class) != null);
        assertEquals("pong", new String(events.last(DataChannelInBandEvent.class).payload()));

        // remoteReceived lists what the peer got, in the order the three sends above were made.
        assertEquals(Arrays.asList("oob bob 7 hello", "ack bob 9 3", "inband bob ping"), ShadowJni.remoteReceived());
        call.hangup();
        // Once the call is gone, sendInBand has no call to use and returns false.
        until(() -> rtcc.call().get() == null);
        assertFalse(rtcc.dataChannel().sendInBand("late"));
    }

    @Test
    public void rosterContactsReportTheirPresence() throws Exception {
        // an external user is known to the media cloud as _uid_suffix
        connect(User.external("app1", "alice").suffix("phone1"));
        // After bob and carol are added, the RosterEvent reports 2 for both index() and
        // contacts().
        assertTrue(rtcc.roster().add("bob", "carol"));
        until(() -> events.last(RosterEvent.class) != null);
        assertEquals(2, events.last(RosterEvent.class).index());
        assertEquals(2, events.last(RosterEvent.class).contacts());

        // Own presence 5 is read back further down by requesting the own id _alice_phone1.
        assertTrue(rtcc.presence().set(5));
        ShadowJni.remotePresence("bob", 3);
        until(() -> events.last(PresenceUpdateEvent.class) != null);
        assertEquals("bob", events.last(PresenceUpdateEvent.class).uid());
        assertEquals(3, events.last(PresenceUpdateEvent.class).value());

        assertTrue(rtcc.presence().requestAll());
        until(() -> events.last(PresenceRequestEvent.class) != null);
        final Map<String, Integer> roster = new HashMap<>();
        roster.put("bob", 3);
        roster.put("carol", 0);
        // bob reports the 3 he sent; carol sent nothing and reads 0.
        assertEquals(roster, events.last(PresenceRequestEvent.class).values());
        assertTrue(events.last(PresenceRequestEvent.class).isRoster());
        assertTrue(rtcc.presence().request("_alice_phone1"));
        // A PresenceRequestEvent already exists, so this waits for a second one instead of a
        // non-null last.
        until(() -> events.of(PresenceRequestEvent.class).size() == 2);
        // The default of -1 would show up if the own id were missing from the values.
        assertEquals(5, events.last(PresenceRequestEvent.class).get("_alice_phone1", -1));

        assertTrue(rtcc.roster().remove("carol"));
        assertTrue(rtcc.roster().clear());
        // Three RosterEvents come in: one from add, then one from remove and one from clear; after
        // clear, index is -1 and no contacts remain.
        until(() -> events.of(RosterEvent.class).size() == 3);
        assertEquals(-1, events.last(RosterEvent.class).index());
        assertEquals(0, events.last(RosterEvent.class).contacts());
    }

    @Test
    public void acdRequestIsQueuedThenReadyOrCancelled() throws Exception {
        // An ACD request needs a registered user first.
        connect(User.internal("app1", "c0ffee"));
        assertTrue(rtcc.acd().request(0x0f, 0x05));
        until(() -> events.last(AcdReadyEvent.class) != null);
        final AcdModule.Request served = events.last(AcdReadyEvent.class).request();
        // The queue event comes before the ready one and describes the same request.
        assertEquals(1, events.last(AcdQueueEvent.class).request().length());
        assertTrue(served.isReady());
        assertTrue(served.uid() != null && !served.uid().isEmpty());

        // With every agent busy, no pickup can beat the cancel.
        ShadowJni.acdAgentsBusy();
        assertTrue(rtcc.acd().request(0x0f, 0x03));
        // The pending request is held here so its state can be checked after the cancel.
        final AcdModule.Request waiting = rtcc.acd().get();
        assertTrue(rtcc.acd().cancel());
        assertTrue(waiting.isCancelled());
        // With nothing left pending, a second cancel returns false.
        assertFalse(rtcc.acd().cancel());
    }
}
