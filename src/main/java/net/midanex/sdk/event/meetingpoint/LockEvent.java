/*
 * A meeting-point event carrying one MeetingPoint.Lock value, which is set once in the constructor
 * and read through lock().
 */
package net.midanex.sdk.event.meetingpoint;

import android.support.annotation.NonNull;

import net.midanex.sdk.MeetingPoint;

@SuppressWarnings("unused")
public final class LockEvent extends MeetingPointEvent {
  @NonNull
  private final MeetingPoint.Lock lock;

  public LockEvent(@NonNull MeetingPoint meetingPoint, @NonNull MeetingPoint.Lock lock) {
    super(meetingPoint);
    this.lock = lock;
  }

  @NonNull
  public MeetingPoint.Lock lock() {
    return lock;
  }

  /**
   * Prints the meeting point's id and the lock through the lock's own toString.
   */
  public String toString() {
    return "LockEvent{" +
            "id='" + meetingPoint().id() + '\'' +
            ", lock=" + lock +
            '}';
  }
}
