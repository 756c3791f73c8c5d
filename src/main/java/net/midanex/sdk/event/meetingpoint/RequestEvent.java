/*
 * A meeting-point event that describes a request by its type. It can optionally carry a uid and a
 * display name, which stay null when not given.
 */
package net.midanex.sdk.event.meetingpoint;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.midanex.sdk.MeetingPoint;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class RequestEvent extends MeetingPointEvent {
  public enum Type {
    ACCEPT,
    DENY,
    CANCEL,
    JOIN,
    INVITE
  }

  @NonNull
  private final Type type;

  @Nullable
  private final String uid;

  @Nullable
  private final String displayName;

  // The short form for requests without user details. It leaves uid and displayName null, the same
  // as passing two nulls to the four-argument constructor.
  public RequestEvent(@NonNull MeetingPoint meetingPoint, @NonNull Type type) {
    super(meetingPoint);
    this.type = type;
    this.uid = null;
    this.displayName = null;
  }

  // Both strings may be null independently of each other.
  public RequestEvent(@NonNull MeetingPoint meetingPoint, @NonNull Type type, @Nullable String uid, @Nullable String displayName) {
    super(meetingPoint);
    this.type = type;
    this.uid = uid;
    this.displayName = displayName;
  }

  @NonNull
  public Type type() {
    return type;
  }

  @Nullable
  public String uid() {
    return uid;
  }

  @Nullable
  public String displayName() {
    return displayName;
  }

  // A null uid or displayName prints as 'null' inside the quotes, for example uid='null'.
  public String toString() {
    return "RequestEvent{" +
            "id='" + meetingPoint().id() + '\'' +
            ", type=" + type +
            ", uid='" + uid + '\'' +
            ", displayName='" + displayName + '\'' +
            '}';
  }
}
