/*
 * Call event carrying two screenshare flags, one for sending and one for receiving; they are
 * independent, so both may be true at once.
 */
package net.midanex.sdk.event.call;

import android.support.annotation.NonNull;

import net.midanex.sdk.Call;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class ScreenshareEvent extends CallEvent {
  private final boolean isSending;

  private final boolean isReceiving;

  public ScreenshareEvent(@NonNull Call call, boolean isSending, boolean isReceiving) {
    super(call);
    this.isSending = isSending;
    this.isReceiving = isReceiving;
  }

  public boolean isSending() {
    return isSending;
  }

  public boolean isReceiving() {
    return isReceiving;
  }

  // Prints call.id() and both flags.
  public String toString() {
    return "ScreenshareEvent{" +
            "call=" + call.id() +
            ", isSending=" + isSending +
            ", isReceiving=" + isReceiving +
            '}';
  }
}
