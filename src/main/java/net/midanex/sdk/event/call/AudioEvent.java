/*
 * Call event carrying two independent mute flags, one for the recorder and one for the player,
 * fixed at construction.
 */
package net.midanex.sdk.event.call;

import android.support.annotation.NonNull;

import net.midanex.sdk.Call;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class AudioEvent extends CallEvent {
  private final boolean isRecorderMuted;

  private final boolean isPlayerMuted;

  // Any combination of the two flags is accepted; nothing checks them.
  public AudioEvent(@NonNull Call call, boolean isRecorderMuted, boolean isPlayerMuted) {
    super(call);
    this.isRecorderMuted = isRecorderMuted;
    this.isPlayerMuted = isPlayerMuted;
  }

  public boolean isRecorderMuted() {
    return isRecorderMuted;
  }

  public boolean isPlayerMuted() {
    return isPlayerMuted;
  }

  // Prints call.id() instead of the whole Call, as every call event here does.
  public String toString() {
    return "AudioEvent{" +
            "call=" + call.id() +
            ", isRecorderMuted=" + isRecorderMuted +
            ", isPlayerMuted=" + isPlayerMuted +
            '}';
  }
}
