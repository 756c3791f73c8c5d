package com.lanmezo.universal.consent;

import android.support.annotation.NonNull;

import net.midanex.sdk.event.Event;

/**
 * Posted when the user has answered a consent; its status tells accepted or refused.
 */
public class ConsentResultEvent extends Event {
    @NonNull
    private final Consent consent;

    /**
     * Never null; its status tells the answer given.
     */
    public ConsentResultEvent(@NonNull Consent consent) {
        this.consent = consent;
    }

    @NonNull
    public Consent consent() {
        return consent;
    }

    @Override
    public String toString() {
        return "ConsentResultEvent{" +
                "consent=" + consent +
                '}';
    }
}
