package com.lanmezo.universal.internal.agent.model;

import android.support.annotation.Keep;

/**
 * The ACD product as stored (Gson) in the agent preferences.
 */
@Keep
public class UsecaseAcd {
    private final String name;
    private final String hash;

    public UsecaseAcd(String name, String hash) {
        this.name = name;
        this.hash = hash;
    }

    /**
     * Exposes the stored "name" as title.
     */
    public String title() {
        return name;
    }

    public String hash() {
        return hash;
    }
}
