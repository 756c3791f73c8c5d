/*
 * Routes events to listener methods annotated with net.midanex.sdk.Event, which are found by
 * reflection when a listener registers. register checks those methods and files a MethodCall for
 * each one under the exact class of its parameter in targets, and unregister removes them again.
 * post looks up the event's exact runtime class. If listeners exist, it sends a pooled
 * EventWrapper holding the event and its Calls to a handler on the bus's looper. If none exist, it
 * reposts the event as a DeadEvent when DeadEvent has listeners. A listener's exception comes back
 * through post as an ExceptionEvent. Every public method except the constructors locks the bus.
 */
package net.midanex.sdk.event;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.midanex.sdk.event.EventWrapper.Calls;
import net.midanex.sdk.event.util.DeadEvent;
import net.midanex.sdk.event.util.ExceptionEvent;
import net.midanex.sdk.internal.util.Pools;
import net.midanex.sdk.util.Logger;

public final class EventBus {

    @NonNull private static final Logger log = Logger.EVENT_BUS;

    /**
     * Registered listener objects, held strongly, used to detect duplicate and unknown
     * registrations.
     */
    @NonNull private final Set<Object> listeners = Collections.synchronizedSet(new HashSet<>());
    /**
     * Annotated methods found for each registered listener, as reported by methods(Object).
     */
    @NonNull private final Map<Object, Set<Method>> methods = Collections.synchronizedMap(new HashMap<>());
    /**
     * Dispatch table from an exact event class to the MethodCalls that receive it; entries are
     * created on first registration and stay, possibly empty, after unregistering.
     */
    @NonNull private final Map<Class<? extends Event>, Calls> targets = Collections.synchronizedMap(new HashMap<>());

    @NonNull private final Pools.SynchronizedPool<EventWrapper> poolOfEventWrapper = new Pools.SynchronizedPool<>(20);
    @NonNull private final Handler handler;

    public EventBus() {
        // Without an explicit looper, handler messages are delivered on the main thread.
        handler = new EventHandler(Looper.getMainLooper());
    }

    public EventBus(@NonNull Looper looper) {
        handler = new EventHandler(looper);
    }

    /**
     * A null listener throws. Registering the same object twice only logs a warning. A listener
     * with no annotated methods is still recorded, so a later unregister succeeds.
     */
    public synchronized <T> void register(@Nullable final T listener) {
        log.d("register(%s)", listener);

        if (null == listener) {
            throw new NullPointerException("[listener] must not be null");
        } else if (listeners.contains(listener)) {
            log.w("[listener] (" + listener.getClass().getName() + ") is already registered");
        } else {
            // Invalid annotated methods throw IllegalArgumentException here, before listeners or
            // targets are changed.
            final Set<Method> methods = getAnnotatedMethodsOf(listener);

            if (methods.isEmpty()) {
                log.w("[listener] (" + listener.getClass().getName() + ") has no @Event annotated method");
            }

            listeners.add(listener);
            this.methods.put(listener, methods);

            StringBuilder sb = logHeaderListener(listener, true);
            int n = 0, size = methods.size();
            for (Method method : methods) {
                // The cast holds because getAnnotatedMethodsOf only accepts a single parameter
                // that is a concrete Event subclass.
                Class<? extends Event> clazz = (Class<? extends Event>) method.getParameterTypes()[0];
                logAppendMethod(sb, (++n) == size, method, clazz);
                // Keyed by the parameter's exact class, so onFoo(FooEvent) does not receive a
                // BarEvent that extends FooEvent, because post looks up event.getClass().
                getRegisteredMethodsFor(clazz).add(new MethodCall(listener, method));
            }

            log.d(sb.toString());
        }
    }

    public synchronized <T> void unregister(@Nullable final T listener) {
        log.d("unregister(%s)", listener);

        if (null == listener) {
            throw new NullPointerException("[listener] must not be null");
        } else if (!listeners.contains(listener)) {
            log.w("[listener] has never been registered");
        } else {
            // The method set is rebuilt by reflection rather than read from the methods map, and a
            // freshly built MethodCall matches the stored one because equality compares referent
            // and method.
            final Set<Method> methods = getAnnotatedMethodsOf(listener);

            listeners.remove(listener);
            this.methods.remove(listener);

            if (!methods.isEmpty()) {
                StringBuilder sb = logHeaderListener(listener, false);
                int n = 0, size = methods.size();
                for (Method method : methods) {
                    Class<? extends Event> clazz = (Class<? extends Event>) method.getParameterTypes()[0];
                    logAppendMethod(sb, (++n) == size, method, clazz);
                    getRegisteredMethodsFor(clazz).remove(new MethodCall(listener, method));
                }

                log.d(sb.toString());
            }
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void post(@Nullable final T event) {
        if (log.d) log.d("post(" + (event == null ? "null" : event.toString()) + ")");

        if (event == null) {
            throw new NullPointerException("[event] must not be null");
        } else if (!Event.class.isAssignableFrom(event.getClass())) {
            throw new IllegalArgumentException("[event] must be a subclass of Event");
        } else if (Modifier.isAbstract(event.getClass().getModifiers())) {
            throw new IllegalArgumentException("[event] must be a concrete subclass of Event");
        } else {
            final long postTime = System.currentTimeMillis();
            final String eventClassName = event.getClass().getName();
            final StringBuilder sb = log.d ? logHeaderInvoke(eventClassName) : null;
            // An entry that exists but holds no calls, for example after every listener of that
            // class unregistered, is treated like a missing one.
            final Calls targets = this.targets.get(event.getClass());

            if (targets == null || targets.original.isEmpty()) {
                // Without this branch, a DeadEvent posted with no listener would be logged as dead
                // again; the check at the forwarding step already prevents reposting.
                if (event instanceof DeadEvent) {
                    // A dead event without listener is ignored
                    if (log.d && sb != null) {
                        logAppendDeadEvent(sb, eventClassName, "Dead event ignored!");
                        log.d(sb.toString());
                    }
                } else if (event instanceof ExceptionEvent && ((ExceptionEvent) event).event() instanceof DeadEvent) {
                    // Exception thrown while handling a dead event
                    if (log.d && sb != null) {
                        logAppendDeadEvent(sb, eventClassName, "Dead event Exception thrown!");
                        log.d(sb.toString());
                    }
                } else {
                    // Handle dead event
                    if (log.d && sb != null) {
                        logAppendDeadEvent(sb, eventClassName, "Dead event detected!");
                        log.d(sb.toString());
                    }

                    // The event is only wrapped when some listener takes DeadEvent, so an
                    // unhandled event does not produce a second unhandled one.
                    Calls calls = this.targets.get(DeadEvent.class);
                    if (calls != null && !calls.original.isEmpty()) {
                        // Recursive call on the same thread; the bus monitor is reentrant, so
                        // holding it here does not deadlock.
                        post(new DeadEvent<>(event));
                    }
                }
            } else {
                // Message 1 asks the handler to invoke the listeners
                handler.sendMessage(
                        Message.obtain(
                                handler,
                                1,
                                EventWrapper.obtain(poolOfEventWrapper, this, event, postTime, sb, targets)
                        )
                );
            }
        }
    }

    /**
     * Pending handler messages are dropped first, so events posted before clearing are not
     * delivered after the tables are emptied.
     */
    public synchronized void clear() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        methods.clear();
        // The synchronized map's own lock is taken around clearing it.
        synchronized (targets) {
            targets.clear();
        }
    }

    /**
     * Collects a listener's annotated methods and rejects any that do not take exactly one
     * concrete Event subclass, are not public, or return something other than void or boolean.
     */
    @NonNull
    private static synchronized Set<Method> getAnnotatedMethodsOf(@NonNull final Object listener) throws IllegalArgumentException {
        Class clazz = listener.getClass();
        Set<Method> methods = Collections.synchronizedSet(new HashSet<>());
        Set<String> signatures = new HashSet<>();

        // The listener's own class is scanned first, then each superclass, stopping before Object.
        do {
            for (final Method method : clazz.getDeclaredMethods()) {
                if (method.isAnnotationPresent(net.midanex.sdk.Event.class)) {
                    String name = method.toString();

                    if (method.getParameterTypes().length != 1) {
                        throw new IllegalArgumentException("@Event methods must have exactly one argument: " + name);
                    } else if (!Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                        throw new IllegalArgumentException("@Event methods parameter must be a subclass of Event: " + name);
                    } else if (Modifier.isAbstract(method.getParameterTypes()[0].getModifiers())) {
                        throw new IllegalArgumentException("@Event methods parameter must be a concrete subclass of Event: " + name);
                    } else if (!Modifier.isPublic(method.getModifiers())) {
                        throw new IllegalArgumentException("@Event methods must be declared as public: " + name);
                    } else if ((!void.class.equals(method.getReturnType()) && !boolean.class.equals(method.getReturnType()))) {
                        throw new IllegalArgumentException("@Event methods return type must be void: " + name);
                    } else if (signatures.add(method.getName() + Arrays.toString(method.getParameterTypes()))) {
                        // The key is the name plus the parameter list, for example onCall[class
                        // X]. Because subclasses are scanned first, an overridden superclass
                        // method with the same key is skipped, and the override is called only
                        // once.
                        methods.add(method);
                    }
                }
            }
            clazz = clazz.getSuperclass();
        } while (clazz != null && clazz != Object.class);

        return methods;
    }

    /**
     * Returns the Calls for an event class, creating and storing an empty one on first use so
     * callers can add to it directly.
     */
    @NonNull private synchronized Calls getRegisteredMethodsFor(Class<? extends Event> clazz) {
        Calls calls = targets.get(clazz);

        if (calls == null) {
            calls = new Calls();
            targets.put(clazz, calls);
        }

        return calls;
    }

    @NonNull Pools.SynchronizedPool<EventWrapper> pool() {
        return poolOfEventWrapper;
    }

    /**
     * Read-only view backed by the live set, so later registrations show through it.
     */
    public synchronized Set<Object> listeners() {
        return Collections.unmodifiableSet(listeners);
    }

    /**
     * Returns a read-only live view of the MethodCalls registered for that exact class, or an
     * empty set when the class was never registered.
     */
    public synchronized Set<MethodCall> targets(Class<? extends Event> clazz) {
        final Calls calls = targets.get(clazz);
        return calls == null ? Collections.<MethodCall>unmodifiableSet(Collections.emptySet()) : Collections.unmodifiableSet(calls.original);
    }

    /**
     * For a listener that is not registered, get returns null and Collections.unmodifiableSet
     * throws NullPointerException.
     */
    public synchronized Set<Method> methods(Object listener) {
        return Collections.unmodifiableSet(methods.get(listener));
    }

    /**
     * Opens a log block such as "┌─registering(listener)". The next line is added by
     * logAppendMethod.
     */
    static <T> StringBuilder logHeaderListener(@NonNull final T listener, boolean registering) {
        return new StringBuilder()
                .append('┌').append('─')
                .append(registering ? "registering(" : "unregistering(")
                .append(listener.toString())
                .append(")");
    }

    static StringBuilder logHeaderInvoke(final String eventClassName) {
        return new StringBuilder()
                .append('┌').append('─')
                .append("posting(")
                .append(eventClassName)
                .append(')');
    }

    /**
     * Adds one tree row per method, drawing the last one with a closing corner, for example
     * "└──onCall(pkg.CallEvent)".
     */
    static void logAppendMethod(@NonNull final StringBuilder sb, boolean last, final Method method, final Class<? extends Event> event) {
        sb.append('\n')
                .append(last ? '└' : '├')
                .append('─').append('─')
                .append(method.getName())
                .append('(').append(event.getName()).append(')');
    }

    /**
     * Closes a dispatch block with the number of calls and the milliseconds since post, for
     * example "└──x2 [~5ms]".
     */
    static void logAppendStats(@NonNull final StringBuilder sb, final Set<MethodCall> listeners, long postTime) {
        sb.append('\n')
                .append('└').append('─').append('─')
                .append('x').append(listeners.size())
                .append(" [~").append(System.currentTimeMillis() - postTime).append("ms]");
    }

    /**
     * A listener already collected shows as "null", for example "├──null.onCall() +1ms".
     */
    static void logAppendMethodCall(@NonNull final StringBuilder sb, final MethodCall methodCall, long postTime) {
        final Object object = methodCall.reference.get();

        sb.append('\n')
                .append('├').append('─').append('─')
                .append(object == null ? "null" : object.getClass().getSimpleName()).append(".").append(methodCall.method.getName()).append("()")
                .append(" +").append(System.currentTimeMillis() - postTime).append("ms");
    }

    /**
     * Closes a block for an event that had no listeners, naming its class and the outcome message.
     */
    static void logAppendDeadEvent(@NonNull final StringBuilder sb, final String class_name, final String msg) {
        sb.append('\n').append('└').append('─').append('[').append(class_name).append("] ").append(msg);
    }
}
