/*
 * A presence event holding a snapshot of uid-to-integer values plus a roster flag. The constructor
 * copies the given map into its own HashMap. contains and get read that copy, and toString renders
 * it through mapToString.
 */
package net.midanex.sdk.event.presence;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.midanex.sdk.event.Event;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class PresenceRequestEvent extends Event {
  @NonNull
  private final Map<String, Integer> values;

  private final boolean isRoster;

  public PresenceRequestEvent(@NonNull Map<String, Integer> values, boolean isRoster) {
    // Because of this copy, later changes to the caller's map do not reach the event. values()
    // still returns the internal, mutable map.
    this.values = new HashMap<>();
    this.values.putAll(values);
    this.isRoster = isRoster;
  }

  @NonNull
  public Map<String, Integer> values() {
    return values;
  }

  public boolean isRoster() {
    return isRoster;
  }

  public final boolean contains(String uid) {
    return values.containsKey(uid);
  }

  // An absent uid returns the fallback, so get("x", -1) gives -1. A uid mapped to null passes
  // containsKey, and unboxing it throws a NullPointerException.
  public final int get(String uid, int fallback) {
    return values.containsKey(uid) ? values.get(uid) : fallback;
  }

  public String toString() {
    return "PresenceRequestEvent{" +
            "values=" + mapToString() +
            ", isRoster=" + isRoster +
            '}';
  }

  // Joins the entries as key→value with ", " between them. count suppresses the separator before
  // the first entry, so an empty map gives {}. The order follows HashMap iteration.
  private String mapToString() {
    final Set<Map.Entry<String, Integer>> entrySet = values.entrySet();
    // Assumes about 16 characters per entry as the initial capacity, and the builder grows past it
    // when needed.
    final StringBuilder builder = new StringBuilder(entrySet.size() * 16);

    builder.append("{");

    int count = 0;

    for (Map.Entry<String, Integer> entry : entrySet) {
      if (count++ != 0) {
        builder.append(", ");
      }

      builder.append(entry.getKey()).append('→').append(entry.getValue());
    }

    return builder.append("}").toString();
  }
}
