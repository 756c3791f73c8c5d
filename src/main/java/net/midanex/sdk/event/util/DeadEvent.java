/*
 * Wraps the event that found no listener; the type parameter keeps its class, so event() returns
 * it without a cast.
 */
package net.midanex.sdk.event.util;

import android.support.annotation.NonNull;

import net.midanex.sdk.event.Event;

/** Posted in place of an event that no listener receives. */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class DeadEvent<T extends Event> extends Event {
  @NonNull
  private final T event;

  public DeadEvent(@NonNull T event) {
    this.event = event;
  }

  @NonNull
  public T event() {
    return event;
  }

  public String toString() {
    return "DeadEvent{" +
            "event=" + event +
            '}';
  }
}
