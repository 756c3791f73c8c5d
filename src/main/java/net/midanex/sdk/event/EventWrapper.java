/*
 * Carries one posted event with its bus, target Calls, post time and optional log buffer from post
 * to delivery, then returns itself to the pool it came from for reuse.
 */
package net.midanex.sdk.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.midanex.sdk.internal.util.Pools;
import net.midanex.sdk.util.Logger;

final class EventWrapper {

    @NonNull private static final Logger log = Logger.EVENT_BUS;

    @Nullable private Pools.SynchronizedPool<EventWrapper> pool;
    @Nullable private EventBus bus;
    @Nullable private Event event;
    private long time;
    @Nullable private StringBuilder sb;
    /**
     * Defaults to the shared empty Calls so the field is never null, even after clear.
     */
    @NonNull private Calls calls = Calls.EMPTY;

    private <T extends Event> EventWrapper(@Nullable final Pools.SynchronizedPool<EventWrapper> pool, @Nullable final EventBus bus, @Nullable final T event, final long time, @Nullable final StringBuilder sb, @NonNull Calls calls) {
        this.pool = pool;
        this.bus = bus;
        this.event = event;
        this.time = time;
        this.sb = sb;
        this.calls = calls;
    }

    private synchronized <T extends Event> void set(@NonNull final Pools.SynchronizedPool<EventWrapper> pool, @NonNull final EventBus bus, @NonNull final T event, final long time, @Nullable final StringBuilder sb, @NonNull final Calls calls) {
        this.pool = pool;
        this.bus = bus;
        this.event = event;
        this.time = time;
        this.sb = sb;
        this.calls = calls;
    }

    /**
     * Reuses a pooled instance when one is free and otherwise allocates; either way all six fields
     * are overwritten, so no state carries over from an earlier event.
     */
    public static <T extends Event> EventWrapper obtain(@NonNull final Pools.SynchronizedPool<EventWrapper> pool, @NonNull final EventBus bus, @NonNull final T event, final long time, @Nullable final StringBuilder sb, @NonNull final Calls calls) {
        EventWrapper eventWrapper = pool.acquire();

        if (eventWrapper == null) {
            eventWrapper = new EventWrapper(pool, bus, event, time, sb, calls);
        } else {
            eventWrapper.set(pool, bus, event, time, sb, calls);
        }

        return eventWrapper;
    }

    /**
     * A wrapper with no bus or event, such as one already cleared, delivers nothing but is still
     * released to the pool and cleared.
     */
    @UiThread synchronized void invoke() {
        if (bus != null && event != null) {
            Set<MethodCall> copy = calls.copy;

            // Listeners run from a snapshot of the registered set, so register or unregister calls
            // made by a listener during delivery change original, not the set being iterated.
            copy.addAll(calls.original);

            for (MethodCall method : copy) {
                if (log.d && sb != null) EventBus.logAppendMethodCall(sb, method, time);
                method.invoke(event, bus);
            }

            if (log.d && sb != null) {
                EventBus.logAppendStats(sb, copy, time);
                log.d(sb.toString());
            }

            // Emptying the shared copy set lets the next delivery for the same event class start
            // from a fresh snapshot.
            copy.clear();
        }

        if (pool != null) pool.release(this);

        // Drops the bus, event and log buffer so a pooled wrapper does not keep them reachable.
        clear();
    }

    private synchronized void clear() {
        this.pool = null;
        this.bus = null;
        this.event = null;
        this.time = 0;
        this.sb = null;
        this.calls = Calls.EMPTY;
    }

    /**
     * The registered calls for one event class, plus a reusable scratch set that invoke fills for
     * each delivery.
     */
    static final class Calls {
        static final Calls EMPTY = new Calls();

        @NonNull final Set<MethodCall> original = Collections.synchronizedSet(new HashSet<MethodCall>());
        @NonNull final Set<MethodCall> copy = Collections.synchronizedSet(new HashSet<MethodCall>());

        public void add(MethodCall methodCall) {
            original.add(methodCall);
        }

        public void remove(MethodCall methodCall) {
            original.remove(methodCall);
        }
    }
}
