/*
 * Abstract base holding the MeetingPoint an event concerns, required at construction; it adds no
 * toString, so it prints as Event does.
 */
package net.midanex.sdk.event.meetingpoint;

import android.support.annotation.NonNull;

import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.event.Event;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class MeetingPointEvent extends Event {
  @NonNull
  private final MeetingPoint meetingPoint;

  public MeetingPointEvent(@NonNull MeetingPoint meetingPoint) {
    this.meetingPoint = meetingPoint;
  }

  @NonNull
  public MeetingPoint meetingPoint() {
    return meetingPoint;
  }
}
