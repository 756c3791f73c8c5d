/*
 * A meeting-point event reporting a failed operation. It records which action failed and an
 * optional message.
 */
package net.midanex.sdk.event.meetingpoint;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.midanex.sdk.MeetingPoint;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class ErrorEvent extends MeetingPointEvent {
  // UNKNOWN is the first constant, with ordinal 0. Inserting or reordering constants shifts the
  // ordinal() values of the ones after it.
  public enum Action {
    UNKNOWN,
    CREATE,
    UPDATE,
    HOST,
    JOIN,
    ACCEPT,
    DENY,
    CANCEL,
    STOP,
    INVITE,
    LOCK,
    LIST,
    DETAILS,
    DELETE
  }

  @NonNull
  private final Action action;

  @Nullable
  private final String message;

  public ErrorEvent(@NonNull MeetingPoint meetingPoint, @NonNull Action action, @Nullable String message) {
    super(meetingPoint);
    this.action = action;
    this.message = message;
  }

  @NonNull
  public Action action() {
    return action;
  }

  @Nullable
  public String message() {
    return message;
  }

  // Uses the meeting point's id rather than the whole object. A null message prints as
  // message='null'.
  public String toString() {
    return "ErrorEvent{" +
            "id='" + meetingPoint().id() + '\'' +
            ", action=" + action +
            ", message='" + message + '\'' +
            '}';
  }
}
