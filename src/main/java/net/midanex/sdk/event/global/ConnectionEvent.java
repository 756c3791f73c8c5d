/*
 * Reports the outcome of connecting: the no-argument constructor stands for success, the other
 * carries one of three errors.
 */
package net.midanex.sdk.event.global;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.midanex.sdk.event.Event;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class ConnectionEvent extends Event {
  public enum Error {
    DISCONNECTED,
    NETWORK_ERROR,
    BAD_CREDENTIALS
  }

  // Null when the connection succeeded.
  @Nullable
  private final Error error;

  public ConnectionEvent() {
    this.error = null;
  }

  // A failure must pass a non-null error, or error() cannot tell it from success.
  public ConnectionEvent(@NonNull Error error) {
    this.error = error;
  }

  @Nullable
  public Error error() {
    return error;
  }

  public String toString() {
    return "ConnectionEvent{" +
            "error=" + error +
            '}';
  }
}
