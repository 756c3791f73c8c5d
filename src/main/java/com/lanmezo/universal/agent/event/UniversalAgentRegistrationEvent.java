/*
 * Reports an agent registration with no separate flag: success is derived from whether credentials
 * were given.
 */
package com.lanmezo.universal.agent.event;

import android.support.annotation.Nullable;

import com.lanmezo.universal.internal.api.model.LanmeZoCredentials;

import net.midanex.sdk.event.Event;

/**
 * Result of an agent registration: success carries the new credentials, failure carries none.
 */
public class UniversalAgentRegistrationEvent extends Event {
    @Nullable
    private final LanmeZoCredentials credentials;

    public UniversalAgentRegistrationEvent() {
        this(null);
    }

    public UniversalAgentRegistrationEvent(@Nullable LanmeZoCredentials credentials) {
        this.credentials = credentials;
    }

    /**
     * Example: the no-argument constructor passes null, so this returns false; any non-null
     * credentials give true.
     */
    public boolean isSuccess() {
        return credentials != null;
    }

    @Override
    public String toString() {
        // Only the success flag is printed, never the credentials.
        return "UniversalAgentRegistrationEvent{" +
                "success=" + isSuccess() +
                '}';
    }
}
