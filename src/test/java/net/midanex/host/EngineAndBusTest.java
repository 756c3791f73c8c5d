/*
 * Covers two parts of the SDK. utils() must report a positive bench value, and a dead party
 * timeout of 0 must end an active call as DEAD_PARTY once the network drops. An app can also
 * register its own listener on the SDK's shared bus and post its own Event subclasses. The
 * listener must get the handled event itself, the event with no handler wrapped in a DeadEvent,
 * and the event whose handler throws wrapped in an ExceptionEvent, in that order.
 */
package net.midanex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import net.midanex.sdk.Call;
import net.midanex.sdk.Event;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.EventBus;
import net.midanex.sdk.event.util.DeadEvent;
import net.midanex.sdk.event.util.ExceptionEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import stubs.ShadowJni;

/** The engine settings of utils() and the app's own use of the SDK's event bus. */
public class EngineAndBusTest extends RtccTestCase {

    @Test
    public void benchIsMeasuredAndTheDeadPartyTimeoutEndsACallWhoseNetworkIsGone() throws Exception {
        assertTrue(Rtcc.instance().utils().bench() > 0);
        // Set before the call starts, so the timeout is in force when the network drops.
        rtcc.utils().setDeadPartyTimeout(0);
        final Call call = callActive("bob");

        ShadowJni.dropNetwork();
        until(() -> call.status() == Call.Status.ENDED);
        assertEquals(Call.EndReason.DEAD_PARTY, call.endReason());
        // The connection itself also moves to NETWORK_LOST.
        assertEquals(Rtcc.Status.NETWORK_LOST, rtcc.status());
    }

    @Test
    public void busDeliversAppEventsAndReportsUnheardAndFailingOnes() throws Exception {
        final EventBus bus = Rtcc.instance().bus();
        final AppListener listener = new AppListener();
        bus.register(listener);

        final Greeting greeting = new Greeting();
        bus.post(greeting);
        final Unheard unheard = new Unheard();
        bus.post(unheard);
        final Failing failing = new Failing();
        bus.post(failing);
        // Three entries are expected: the Greeting, a DeadEvent for Unheard, which has no handler,
        // and an ExceptionEvent for Failing, whose handler throws.
        until(() -> listener.received.size() == 3);

        assertSame(greeting, listener.received.get(0));
        assertSame(unheard, ((DeadEvent<?>) listener.received.get(1)).event());
        final ExceptionEvent<?> exception = (ExceptionEvent<?>) listener.received.get(2);
        assertSame(failing, exception.event());
        // The handler's IllegalStateException is the cause of the reported exception, not the
        // exception itself.
        assertEquals("refused", exception.exception().getCause().getMessage());
    }

    /**
     * These three event types differ only by class, and the bus picks handlers by parameter type.
     */
    public static class Greeting extends net.midanex.sdk.event.Event {
    }

    public static class Unheard extends net.midanex.sdk.event.Event {
    }

    public static class Failing extends net.midanex.sdk.event.Event {
    }

    /**
     * The listener has no handler for Unheard, and its Failing handler records nothing, so those
     * arrive only through the wrappers.
     */
    public static class AppListener {
        final List<Object> received = new ArrayList<>();

        @Event
        public void on(Greeting event) {
            received.add(event);
        }

        @Event
        public void on(Failing event) {
            throw new IllegalStateException("refused");
        }

        @Event
        public void on(DeadEvent<?> event) {
            received.add(event);
        }

        @Event
        public void on(ExceptionEvent<?> event) {
            received.add(event);
        }
    }
}
