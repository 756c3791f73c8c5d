/*
 * Carries a presence value for one uid, as the uid string and a plain int; toString puts the uid
 * in single quotes.
 */
package net.midanex.sdk.event.presence;

import android.support.annotation.NonNull;

import net.midanex.sdk.event.Event;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class PresenceUpdateEvent extends Event {
  @NonNull
  private final String uid;

  private final int value;

  public PresenceUpdateEvent(@NonNull String uid, int value) {
    this.uid = uid;
    this.value = value;
  }

  @NonNull
  public String uid() {
    return uid;
  }

  public int value() {
    return value;
  }

  public String toString() {
    return "PresenceUpdateEvent{" +
            "uid='" + uid + '\'' +
            ", value=" + value +
            '}';
  }
}
