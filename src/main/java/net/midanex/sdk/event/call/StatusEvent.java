/*
 * Pairs a Call with one Call.Status. It shares its simple name with the global StatusEvent, which
 * carries Rtcc.Status instead; the packages differ, so imports decide which one is meant.
 */
package net.midanex.sdk.event.call;

import android.support.annotation.NonNull;

import net.midanex.sdk.Call;

/** This {@link Call} event carries a call status. */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class StatusEvent extends CallEvent {
  @NonNull
  private final Call.Status status;

  public StatusEvent(@NonNull Call call, @NonNull Call.Status status) {
    super(call);
    this.status = status;
  }

  @NonNull
  public Call.Status status() {
    return status;
  }

  public String toString() {
    return "StatusEvent{" +
            "call=" + call.id() +
            ", status=" + status +
            '}';
  }
}
