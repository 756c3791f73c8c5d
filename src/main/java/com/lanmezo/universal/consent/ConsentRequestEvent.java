package com.lanmezo.universal.consent;

import android.support.annotation.NonNull;

import net.midanex.sdk.event.Event;

/**
 * Posted when the session needs the user's consent; answer with {@link Consent#accept()} or
 * {@link Consent#refuse()}.
 */
public class ConsentRequestEvent extends Event {
    @NonNull
    private final Consent consent;

    /**
     * Never null; answering it through accept() or refuse() is what leads to the result event.
     */
    public ConsentRequestEvent(@NonNull Consent consent) {
        this.consent = consent;
    }

    @NonNull
    public Consent consent() {
        return consent;
    }

    @Override
    public String toString() {
        return "ConsentRequestEvent{" +
                "consent=" + consent +
                '}';
    }
}
