/*
 * A presence event reporting a user's registration status together with a roster length. Both
 * values are fixed at construction.
 */
package net.midanex.sdk.event.presence;

import android.support.annotation.NonNull;
import android.support.annotation.Size;

import net.midanex.sdk.User;
import net.midanex.sdk.event.Event;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class RegistrationEvent extends Event {
  @NonNull
  private final User.Status status;

  // The annotation marks the count as non-negative. The constructor stores whatever value it
  // receives.
  @Size(min = 0)
  private final int rosterLength;

  public RegistrationEvent(@NonNull User.Status status, @Size(min = 0) int rosterLength) {
    this.status = status;
    this.rosterLength = rosterLength;
  }

  @NonNull
  public User.Status status() {
    return status;
  }

  @Size(min = 0)
  public int rosterLength() {
    return rosterLength;
  }

  // Prints the status through its own toString and the roster length as a plain integer.
  public String toString() {
    return "RegistrationEvent{" +
            "status=" + status +
            ", rosterLength=" + rosterLength +
            '}';
  }
}
