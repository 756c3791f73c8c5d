/*
 * An immutable holder that pairs a meeting point with one status value. Both are set in the
 * constructor and exposed through plain getters.
 */
package net.midanex.sdk.event.meetingpoint;

import android.support.annotation.NonNull;

import net.midanex.sdk.MeetingPoint;

/** This {@link MeetingPoint} event carries a meetingpoint status. */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class StatusEvent extends MeetingPointEvent {
  @NonNull
  private final MeetingPoint.Status status;

  public StatusEvent(@NonNull MeetingPoint meetingPoint, @NonNull MeetingPoint.Status status) {
    super(meetingPoint);
    this.status = status;
  }

  @NonNull
  public MeetingPoint.Status status() {
    return status;
  }

  // Shows the meeting point's id and the status as rendered by its own toString.
  public String toString() {
    return "StatusEvent{" +
            "id='" + meetingPoint().id() + '\'' +
            ", status=" + status +
            '}';
  }
}
