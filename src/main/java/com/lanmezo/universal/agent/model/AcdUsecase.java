package com.lanmezo.universal.agent.model;

import android.support.annotation.Nullable;

/**
 * The ACD product fetched for the signed-in agent; only the SDK creates it.
 */
public abstract class AcdUsecase {
    private final String title;
    private final String hash;

    /**
     * Protected on an abstract class: apps cannot build one, only SDK subclasses can.
     */
    protected AcdUsecase(String title, String hash) {
        this.title = title;
        this.hash = hash;
    }

    public String title() {
        return title;
    }

    public String hash() {
        return hash;
    }

    /**
     * Reference given to an ACD call of this usecase; none unless the SDK supplies one.
     */
    @Nullable
    public String reference() {
        // Null here; only a subclass that overrides this gives a reference.
        return null;
    }

    @Override
    public String toString() {
        return "AcdUsecase{" +
                "title='" + title + '\'' +
                ", hash='" + hash + '\'' +
                '}';
    }
}
