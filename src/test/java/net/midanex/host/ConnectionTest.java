/*
 * Tests the SDK's connection lifecycle: a connect that registers the user, moves to background and
 * foreground, disconnects, and whose display name is kept for the next session. Also a connect
 * refused for an empty token, and a network loss that marks the connection lost and makes the next
 * connect fail. Each step waits with until() on the SDK status, then checks the last
 * ConnectionEvent or RegistrationEvent.
 */
package net.midanex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.event.global.ConnectionEvent;
import net.midanex.sdk.event.global.StatusEvent;
import net.midanex.sdk.event.presence.RegistrationEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.ShadowJni;

/** Connect, authenticate, register, background/foreground, disconnect; and the connection's error paths. */
public class ConnectionTest extends RtccTestCase {

    @Test
    public void internalUserConnectsRegistersAndDisconnects() throws Exception {
        final User.Internal user = connect(User.internal("app1", "c0ffee").displayName("Alice"));

        assertEquals(Rtcc.Status.CONNECTED, rtcc.status());
        // A successful connection posts a ConnectionEvent with no error.
        assertNull(events.last(ConnectionEvent.class).error());
        assertEquals(User.Status.REGISTERED, events.last(RegistrationEvent.class).status());
        assertSame(rtcc, user.rtcc());
        assertNotNull(user.sid());
        assertEquals("Alice", user.displayName());
        assertNotNull(rtcc.stats().realTimePlatformName());

        rtcc.goToBackground();
        assertTrue(rtcc.isInBackground());
        rtcc.goToForeground();
        assertFalse(rtcc.isInBackground());

        rtcc.disconnect();
        until(() -> rtcc.status() == Rtcc.Status.IDLE);
        // Even a requested disconnect reports DISCONNECTED as its connection error.
        assertEquals(ConnectionEvent.Error.DISCONNECTED, events.last(ConnectionEvent.class).error());
        // statuses() keeps every global status in order, so the whole lifecycle is checked, not
        // just its end.
        assertEquals(Arrays.asList(Rtcc.Status.CONNECTING, Rtcc.Status.CONNECTED, Rtcc.Status.DISCONNECTING, Rtcc.Status.IDLE), statuses());
        assertNull(user.rtcc());
        // After disconnect the user is detached: it has no Rtcc and no session id.
        assertNull(user.sid());

        // the cloud kept the name the SDK sent: the next session gets it back
        final User.Internal again = connect(User.internal("app1", "c0ffee"));
        assertEquals("Alice", again.displayName());
    }

    @Test
    public void emptyTokenIsRefusedAsBadCredentials() throws Exception {
        // rtcc.connect() is used directly, not connect(), because this attempt is expected to
        // fail.
        final User.Internal user = rtcc.connect(User.internal("app1", ""));
        // Waits for IDLE together with an event, so that the error can be read.
        until(() -> rtcc.status() == Rtcc.Status.IDLE && events.last(ConnectionEvent.class) != null);

        assertEquals(ConnectionEvent.Error.BAD_CREDENTIALS, events.last(ConnectionEvent.class).error());
        assertEquals(User.Status.NOT_REGISTERED, user.status());
        assertNull(rtcc.user());
    }

    @Test
    public void lostNetworkMarksTheConnectionLostAndFailsTheNextConnect() throws Exception {
        connect(User.external("app1", "alice"));

        ShadowJni.dropNetwork();
        until(() -> rtcc.status() == Rtcc.Status.NETWORK_LOST);
        // Disconnect from NETWORK_LOST still ends in IDLE with DISCONNECTED.
        rtcc.disconnect();
        until(() -> rtcc.status() == Rtcc.Status.IDLE);
        assertEquals(ConnectionEvent.Error.DISCONNECTED, events.last(ConnectionEvent.class).error());

        // The network is still down, so this attempt ends IDLE with NETWORK_ERROR.
        rtcc.connect(User.sixDigits("app1", "123456"));
        until(() -> rtcc.status() == Rtcc.Status.IDLE);
        assertEquals(ConnectionEvent.Error.NETWORK_ERROR, events.last(ConnectionEvent.class).error());
    }

    /**
     * Collects the status of each global StatusEvent in the order events.of() returns them.
     */
    private List<Rtcc.Status> statuses() {
        final List<Rtcc.Status> statuses = new ArrayList<>();
        for (StatusEvent event : events.of(StatusEvent.class)) statuses.add(event.status());
        return statuses;
    }
}
