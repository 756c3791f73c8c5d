package com.lanmezo.universal.agent.model;

/**
 * The agent-to-agent usecase fetched for the signed-in agent; only the SDK creates it.
 */
public abstract class AgentUsecase {
    private final int id;
    private final String hash;

    /**
     * Protected on an abstract class: only SDK subclasses create one; id and hash come from the
     * fetch.
     */
    protected AgentUsecase(int id, String hash) {
        this.id = id;
        this.hash = hash;
    }

    public int id() {
        return id;
    }

    public String hash() {
        return hash;
    }

    @Override
    public String toString() {
        return "AgentUsecase{" +
                "id=" + id +
                ", hash='" + hash + '\'' +
                '}';
    }
}
