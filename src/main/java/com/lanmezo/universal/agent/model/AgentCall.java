package com.lanmezo.universal.agent.model;

import android.support.annotation.NonNull;

/**
 * A call to another agent, given by login, on the agent-to-agent usecase.
 */
public class AgentCall {
    @NonNull
    private final AgentUsecase usecase;
    @NonNull
    private final String login;

    /**
     * Both required: login names the agent called on this usecase.
     */
    public AgentCall(@NonNull AgentUsecase usecase, @NonNull String login) {
        this.usecase = usecase;
        this.login = login;
    }

    @NonNull
    public AgentUsecase usecase() {
        return usecase;
    }

    @NonNull
    public String login() {
        return login;
    }
}
