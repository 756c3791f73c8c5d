/*
 * Records one usecase fetch: the constructor taking usecases marks success, the no-argument one
 * marks failure, and both go through one private constructor so the flag and the three fields are
 * set in one place. A failed event and a successful one with no usecases both return nulls, so
 * readers check isSuccess first.
 */
package com.lanmezo.universal.agent.event;

import android.support.annotation.Nullable;

import com.lanmezo.universal.agent.model.AcdUsecase;
import com.lanmezo.universal.agent.model.AgentUsecase;
import com.lanmezo.universal.agent.model.GuestUsecase;

import net.midanex.sdk.event.Event;

/**
 * Result of a usecase fetch; on success each usecase is null when the backend offers none of that kind.
 */
public class UniversalAgentFetchUsecasesEvent extends Event {
    private final boolean success;
    @Nullable
    private final GuestUsecase guestUsecase;
    @Nullable
    private final AcdUsecase acdUsecase;
    @Nullable
    private final AgentUsecase agentUsecase;

    /**
     * Failure: all three usecases are null here, which must not be read as "none offered".
     */
    public UniversalAgentFetchUsecasesEvent() {
        this(false, null, null, null);
    }

    /**
     * Success even when every argument is null, e.g. new UniversalAgentFetchUsecasesEvent(null,
     * null, null) reports success with no usecases at all.
     */
    public UniversalAgentFetchUsecasesEvent(@Nullable GuestUsecase guestUsecase, @Nullable AcdUsecase acdUsecase, @Nullable AgentUsecase agentUsecase) {
        this(true, guestUsecase, acdUsecase, agentUsecase);
    }

    private UniversalAgentFetchUsecasesEvent(boolean success, GuestUsecase guestUsecase, AcdUsecase acdUsecase, AgentUsecase agentUsecase) {
        this.success = success;
        this.guestUsecase = guestUsecase;
        this.acdUsecase = acdUsecase;
        this.agentUsecase = agentUsecase;
    }

    public boolean isSuccess() {
        return success;
    }

    @Nullable
    public GuestUsecase guestUsecase() {
        return guestUsecase;
    }

    @Nullable
    public AcdUsecase acdUsecase() {
        return acdUsecase;
    }

    @Nullable
    public AgentUsecase agentUsecase() {
        return agentUsecase;
    }

    @Override
    public String toString() {
        return "UniversalAgentFetchUsecasesEvent{" +
                "success=" + success +
                ", guestUsecase=" + guestUsecase +
                ", acdUsecase=" + acdUsecase +
                ", agentUsecase=" + agentUsecase +
                '}';
    }
}
