package com.lanmezo.universal.internal.agent.model;

import android.support.annotation.Keep;

/**
 * The agent-to-agent usecase as stored (Gson) in the agent preferences.
 */
@Keep
public class UsecaseAgent {
    private final int id;
    private final String hash;

    public UsecaseAgent(int id, String hash) {
        this.id = id;
        this.hash = hash;
    }

    public int id() {
        return id;
    }

    public String hash() {
        return hash;
    }
}
