package com.lanmezo.universal.agent.model;

/**
 * The agent-to-guest usecase fetched for the signed-in agent; only the SDK creates it.
 */
public abstract class GuestUsecase {
    private final int id;

    /**
     * Protected on an abstract class: only SDK subclasses create one.
     */
    protected GuestUsecase(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    @Override
    public String toString() {
        return "GuestUsecase{" +
                "id=" + id +
                '}';
    }
}
