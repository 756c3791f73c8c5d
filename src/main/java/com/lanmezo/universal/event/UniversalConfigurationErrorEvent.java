/*
 * Wraps the configuration exception that stopped a session from starting, so subscribers receive
 * the exception object itself and can read its message.
 */
package com.lanmezo.universal.event;

import android.support.annotation.NonNull;

import com.lanmezo.universal.exception.IllegalConfigurationException;

import net.midanex.sdk.event.Event;

/**
 * Posted when a session cannot start because its configuration (or link) is invalid.
 */
public class UniversalConfigurationErrorEvent extends Event {
    @NonNull
    private final IllegalConfigurationException exception;

    public UniversalConfigurationErrorEvent(@NonNull IllegalConfigurationException exception) {
        this.exception = exception;
    }

    @NonNull
    public IllegalConfigurationException exception() {
        return exception;
    }

    @Override
    public String toString() {
        // Prints only the exception's message, not its type or stack trace; a null message shows
        // as "null".
        return "UniversalConfigurationErrorEvent{" +
                "exception=" + exception.getMessage() +
                '}';
    }
}
