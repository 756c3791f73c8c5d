/*
 * Carries one Rtcc.Status for the whole SDK, unlike the call StatusEvent of the same simple name,
 * which carries a Call.Status; toString prints only the status.
 */
package net.midanex.sdk.event.global;

import android.support.annotation.NonNull;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;

/** This {@link Rtcc} event carries the connection status. */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class StatusEvent extends Event {
  @NonNull
  private final Rtcc.Status status;

  public StatusEvent(@NonNull Rtcc.Status status) {
    this.status = status;
  }

  @NonNull
  public Rtcc.Status status() {
    return status;
  }

  public String toString() {
    return "StatusEvent{" +
            "status=" + status +
            '}';
  }
}
