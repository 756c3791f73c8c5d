/*
 * Carries the outcome of one push-token upload, the token that was sent and whether the backend
 * accepted it, read back through plain accessors.
 */
package com.lanmezo.universal.agent.event;

import net.midanex.sdk.event.Event;

/**
 * Result of sending the current push token to the agent backend.
 */
public class UniversalAgentFcmTokenUpdateEvent extends Event {
    private final String token;
    private final boolean success;

    public UniversalAgentFcmTokenUpdateEvent(String token, boolean success) {
        this.token = token;
        this.success = success;
    }

    public String token() {
        return token;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * The string form includes the token itself alongside the success flag.
     */
    @Override
    public String toString() {
        return "UniversalAgentFcmTokenUpdateEvent{" +
                "token='" + token + '\'' +
                ", success=" + success +
                '}';
    }
}
