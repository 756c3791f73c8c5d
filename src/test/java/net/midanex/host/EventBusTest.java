/*
 * Tests a standalone EventBus under Robolectric. A post is not delivered at once but on the main
 * looper, which the test runs with ShadowLooper.idleMainLooper(). Once a listener is unregistered,
 * an event with no remaining handler goes to the DeadEvent handler. A handler that is annotated
 * and also overrides an annotated parent handler must still be called once per event.
 */
package net.midanex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import net.midanex.sdk.Event;
import net.midanex.sdk.event.EventBus;
import net.midanex.sdk.event.presence.RosterEvent;
import net.midanex.sdk.event.util.DeadEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    /**
     * Records each RosterEvent and whether it was delivered on the main looper.
     */
    public static class Listener {
        final List<Object> received = new ArrayList<>();
        final List<Boolean> onMainLooper = new ArrayList<>();

        @Event
        public void on(RosterEvent event) {
            received.add(event);
            onMainLooper.add(Looper.myLooper() == Looper.getMainLooper());
        }
    }

    /** Overrides its parent's handler and marks the override too. */
    public static class OverridingListener extends Listener {
        @Event
        @Override
        public void on(RosterEvent event) {
            super.on(event);
        }
    }

    public static class DeadListener {
        final List<DeadEvent<?>> dead = new ArrayList<>();

        @Event
        public void on(DeadEvent<?> event) {
            dead.add(event);
        }
    }

    @Test
    public void deliversToRegisteredMethodOnMainLooperAndTurnsUnheardPostsIntoDeadEvents() {
        EventBus bus = new EventBus();
        Listener listener = new Listener();
        DeadListener deadListener = new DeadListener();
        bus.register(listener);
        bus.register(deadListener);

        RosterEvent event = new RosterEvent(1, 3);
        bus.post(event);
        // Nothing is delivered until the main looper is idled.
        assertTrue("delivery waits for the looper", listener.received.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(1, listener.received.size());
        assertSame(event, listener.received.get(0));
        assertTrue(listener.onMainLooper.get(0));
        // The event had a handler, so no DeadEvent was posted.
        assertTrue(deadListener.dead.isEmpty());

        bus.unregister(listener);
        bus.post(new RosterEvent(2, 4));
        ShadowLooper.idleMainLooper();
        // After unregister the listener gets nothing more, and the second RosterEvent reaches only
        // the DeadEvent handler.
        assertEquals(1, listener.received.size());
        assertEquals(1, deadListener.dead.size());
    }

    @Test
    public void anOverriddenHandlerHearsEachEventOnce() {
        EventBus bus = new EventBus();
        OverridingListener listener = new OverridingListener();
        bus.register(listener);

        bus.post(new RosterEvent(1, 3));
        ShadowLooper.idleMainLooper();
        // Exactly one delivery, though both the override and the parent method carry @Event.
        assertEquals(1, listener.received.size());
    }
}
