/*
 * Immutable event carrying one activity log and the kind of change made to it; both values are
 * fixed in the constructor and only read back through the accessors.
 */
package com.lanmezo.universal.logs;

import android.support.annotation.NonNull;

import net.midanex.sdk.event.Event;

/**
 * Posted when one activity log is added, removed or updated.
 */
public class UniversalActivityLogsEvent extends Event {
    @NonNull
    private final ActivityLog log;
    @NonNull
    private final Type type;

    public UniversalActivityLogsEvent(@NonNull ActivityLog log, @NonNull Type type) {
        this.log = log;
        this.type = type;
    }

    @NonNull
    public ActivityLog log() {
        return log;
    }

    @NonNull
    public Type type() {
        return type;
    }

    @Override
    public String toString() {
        // Relies on the log's own toString for its part of the text.
        return "UniversalActivityLogsEvent{" +
                "log=" + log +
                ", type=" + type +
                '}';
    }

    public enum Type {ADDED, REMOVED, UPDATED}
}
