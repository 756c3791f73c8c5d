package com.lanmezo.universal.internal.agent.model;

import android.support.annotation.Keep;

/**
 * The agent-to-guest usecase as stored (Gson) in the agent preferences.
 */
@Keep
public class UsecaseGuest {
    private final int id;

    public UsecaseGuest(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }
}
