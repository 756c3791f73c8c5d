/*
 * Carries two ints, index and contacts, straight from the constructor; no range check is made, and
 * toString prints both.
 */
package net.midanex.sdk.event.presence;

import net.midanex.sdk.event.Event;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class RosterEvent extends Event {
  private final int index;

  // Number of roster entries.
  private final int contacts;

  public RosterEvent(int index, int contacts) {
    this.index = index;
    this.contacts = contacts;
  }

  public int index() {
    return index;
  }

  public int contacts() {
    return contacts;
  }

  public String toString() {
    return "RosterEvent{" +
            "index=" + index +
            ", contacts=" + contacts +
            '}';
  }
}
