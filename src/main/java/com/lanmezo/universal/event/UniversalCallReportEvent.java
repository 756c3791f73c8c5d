package com.lanmezo.universal.event;

import net.midanex.sdk.event.Event;

/**
 * Posted when the session's call has ended: its total and active (answered) durations in
 * milliseconds; an active duration of 0 means the call was never answered.
 */
public class UniversalCallReportEvent extends Event {
    private final long duration;
    private final long activeDuration;

    /**
     * Both in milliseconds: 30000 and 0 means a 30-second call that was never answered.
     */
    public UniversalCallReportEvent(long duration, long activeDuration) {
        this.duration = duration;
        this.activeDuration = activeDuration;
    }

    public long duration() {
        return duration;
    }

    public long activeDuration() {
        return activeDuration;
    }

    @Override
    public String toString() {
        return "UniversalCallReportEvent{" +
                "duration=" + duration +
                ", activeDuration=" + activeDuration +
                '}';
    }
}
