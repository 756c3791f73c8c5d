package com.lanmezo.universal.agent.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * An ACD call to start on the given usecase; the reference is also shown as the caller's name.
 */
public class AcdRequest {
    @NonNull
    private final AcdUsecase usecase;
    /**
     * May be null, as AcdUsecase.reference() is unless the SDK supplies one.
     */
    @Nullable
    private final String reference;

    /**
     * The usecase is required; the reference may be null.
     */
    public AcdRequest(@NonNull AcdUsecase usecase, @Nullable String reference) {
        this.usecase = usecase;
        this.reference = reference;
    }

    @NonNull
    public AcdUsecase usecase() {
        return usecase;
    }

    @Nullable
    public String reference() {
        return reference;
    }
}
