/*
 * Call event naming one Participant of a call. Unlike ParticipantsEvent it carries a single
 * participant, and toString prints that participant through its own toString.
 */
package net.midanex.sdk.event.call;

import android.support.annotation.NonNull;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class ParticipantEvent extends CallEvent {
  @NonNull
  private final Participant participant;

  public ParticipantEvent(@NonNull Call call, @NonNull Participant participant) {
    super(call);
    this.participant = participant;
  }

  @NonNull
  public Participant participant() {
    return participant;
  }

  public String toString() {
    return "ParticipantEvent{" +
            "call=" + call.id() +
            ", participant=" + participant +
            '}';
  }
}
