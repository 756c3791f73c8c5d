package com.lanmezo.universal.event;

import android.support.annotation.NonNull;

import com.lanmezo.universal.model.AgentRequest;

import net.midanex.sdk.event.Event;

/**
 * Posted when the request for an agent is created or its status changes.
 */
public class UniversalAgentRequestEvent extends Event {
    @NonNull
    private final AgentRequest request;

    /**
     * Never null; posted again with the same kind of request on each status change.
     */
    public UniversalAgentRequestEvent(@NonNull AgentRequest request) {
        this.request = request;
    }

    @NonNull
    public AgentRequest request() {
        return request;
    }

    @Override
    public String toString() {
        return "UniversalAgentRequestEvent{" +
                "request=" + request +
                '}';
    }
}
