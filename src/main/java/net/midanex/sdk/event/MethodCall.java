/*
 * A listener method bound to a weakly held listener, so registration alone does not keep the
 * listener alive. It delivers events by reflection and turns any thrown exception into an
 * ExceptionEvent.
 */
package net.midanex.sdk.event;

import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import net.midanex.sdk.event.util.ExceptionEvent;
import net.midanex.sdk.util.Logger;

final class MethodCall {

    @NonNull private static final Logger log = Logger.EVENT_BUS;

    @NonNull final WeakReference<Object> reference;
    @NonNull final Method method;
    private final int hashCode;

    MethodCall(@NonNull final Object reference, @NonNull final Method method) {
        this.reference = new WeakReference<>(reference);
        this.method = method;
        // The hash is fixed from the listener at construction, so it stays the same in hash sets
        // after the listener is collected.
        this.hashCode = 31 * reference.hashCode() + method.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        MethodCall that = (MethodCall) object;
        Object thisObject = reference.get();

        // Two calls are equal only while this one's listener is still reachable, equals the
        // other's, and the methods match.
        return thisObject != null && thisObject.equals(that.reference.get()) && method.equals(that.method);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    void invoke(@NonNull final Event event, @NonNull final EventBus bus) {
        final Object object = reference.get();

        if (object == null) {
            log.e("Unable to invoke, the WeakReference is empty...");
        } else {
            try {
                // An exception thrown inside the listener arrives wrapped by reflection as
                // InvocationTargetException, and that wrapper is what the ExceptionEvent carries.
                method.invoke(object, event);
            } catch (Exception exception) {
                // A failure while handling an ExceptionEvent is only logged, so a throwing
                // ExceptionEvent listener cannot cause endless reposting.
                if (event instanceof ExceptionEvent) {
                    log.i("ExceptionEvent throws an Error, do not re-create an ExceptionEvent...", exception);
                } else {
                    bus.post(new ExceptionEvent<>(exception, event, method, object));
                }
            }
        }
    }
}
