/*
 * Call event carrying one recording flag for a call, set once at construction and never changed;
 * toString prints the call id and that flag.
 */
package net.midanex.sdk.event.call;

import android.support.annotation.NonNull;

import net.midanex.sdk.Call;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class RecordingEvent extends CallEvent {
  // True only while recording; paused and stopped are both false.
  private final boolean isRecording;

  public RecordingEvent(@NonNull Call call, boolean isRecording) {
    super(call);
    this.isRecording = isRecording;
  }

  public boolean isRecording() {
    return isRecording;
  }

  public String toString() {
    return "RecordingEvent{" +
            "call=" + call.id() +
            ", isRecording=" + isRecording +
            '}';
  }
}
