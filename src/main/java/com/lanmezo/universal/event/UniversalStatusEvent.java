/*
 * Carries one Universal.Status value, the status the session moved to, for subscribers to read
 * through status().
 */
package com.lanmezo.universal.event;

import android.support.annotation.NonNull;

import com.lanmezo.universal.Universal;

import net.midanex.sdk.event.Event;

/**
 * Posted on every change of the session status.
 */
public class UniversalStatusEvent extends Event {
    @NonNull
    private final Universal.Status status;

    public UniversalStatusEvent(@NonNull Universal.Status status) {
        this.status = status;
    }

    @NonNull
    public Universal.Status status() {
        return status;
    }

    @Override
    public String toString() {
        // The string form wraps the status's own toString.
        return "UniversalStatusEvent{" +
                "status=" + status +
                '}';
    }
}
