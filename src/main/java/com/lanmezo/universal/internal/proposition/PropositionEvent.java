package com.lanmezo.universal.internal.proposition;

import android.support.annotation.NonNull;

import net.midanex.sdk.event.Event;

/**
 * Posted on the Rtcc bus when the remote party creates, updates or deletes a proposition.
 */
public final class PropositionEvent extends Event {

    @NonNull
    private final Proposition proposition;

    public PropositionEvent(@NonNull Proposition proposition) {
        this.proposition = proposition;
    }

    @NonNull
    public Proposition proposition() {
        return proposition;
    }

    @Override
    public String toString() {
        return "PropositionEvent{" +
                "proposition=" + proposition.id() +
                '}';
    }
}
