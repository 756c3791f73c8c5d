/*
 * Bundles what went wrong in one delivery: the exception thrown, the event being handled, the
 * listener object and the Method called on it. The type parameter keeps the event's class for
 * event().
 */
package net.midanex.sdk.event.util;

import android.support.annotation.NonNull;

import java.lang.reflect.Method;

import net.midanex.sdk.event.Event;

/** Posted when a listener method throws while handling an event. */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class ExceptionEvent<T extends Event> extends Event {
  @NonNull
  private final Exception exception;

  @NonNull
  private final T event;

  @NonNull
  private final Method method;

  @NonNull
  private final Object listener;

  public ExceptionEvent(@NonNull Exception exception, @NonNull T event, @NonNull Method method, @NonNull Object listener) {
    this.exception = exception;
    this.event = event;
    this.method = method;
    this.listener = listener;
  }

  @NonNull
  public Exception exception() {
    return exception;
  }

  @NonNull
  public T event() {
    return event;
  }

  @NonNull
  public Method method() {
    return method;
  }

  @NonNull
  public Object listener() {
    return listener;
  }

  // Prints only the method name and the listener's class name, so the listener's own toString is
  // never called here.
  public String toString() {
    return "ExceptionEvent{" +
            "exception=" + exception +
            ", event=" + event +
            ", method=" + method.getName() +
            ", listener=" + listener.getClass().getName() +
            '}';
  }
}
