/*
 * Call event carrying an array of participants. The array is stored and returned without a copy,
 * so a change made to it by any holder shows to every reader.
 */
package net.midanex.sdk.event.call;

import android.support.annotation.NonNull;

import java.util.Arrays;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class FloorEvent extends CallEvent {
  @NonNull
  private final Participant[] participants;

  public FloorEvent(@NonNull Call call, @NonNull Participant[] participants) {
    super(call);
    this.participants = participants;
  }

  @NonNull
  public Participant[] participants() {
    return participants;
  }

  // Arrays.toString prints each element.
  public String toString() {
    return "FloorEvent{" +
            "call=" + call.id() +
            ", participants=" + Arrays.toString(participants) +
            '}';
  }
}
