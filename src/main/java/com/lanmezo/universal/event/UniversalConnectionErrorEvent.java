/*
 * Carries a connection error in two forms: the public Universal.Error and the SDK's
 * ConnectionEvent.Error. One constructor maps an SDK error onto the public enum and keeps the
 * original. The other takes a public error directly and fills the internal one with a fixed value.
 */
package com.lanmezo.universal.event;

import android.support.annotation.NonNull;

import com.lanmezo.universal.Universal;

import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.global.ConnectionEvent;

/**
 * Event called on connection error.
 */
public class UniversalConnectionErrorEvent extends Event {
    @NonNull
    private final Universal.Error error;
    @NonNull
    private final ConnectionEvent.Error internalError;

    public UniversalConnectionErrorEvent(@NonNull ConnectionEvent.Error error) {
        // BAD_CREDENTIALS and NETWORK_ERROR carry over by name; any other SDK error becomes
        // UNKNOWN, while internalError still keeps the exact original.
        switch (error) {
            case BAD_CREDENTIALS:
                this.error = Universal.Error.BAD_CREDENTIALS;
                break;
            case NETWORK_ERROR:
                this.error = Universal.Error.NETWORK_ERROR;
                break;
            default:
                this.error = Universal.Error.UNKNOWN;
                break;
        }
        this.internalError = error;
    }

    public UniversalConnectionErrorEvent(@NonNull Universal.Error error) {
        this.error = error;
        // Fixed regardless of the given error, so for example BAD_CREDENTIALS here is paired with
        // NETWORK_ERROR as the internal error.
        this.internalError = ConnectionEvent.Error.NETWORK_ERROR;
    }

    @NonNull
    public Universal.Error error() {
        return error;
    }

    public ConnectionEvent.Error internalError() {
        return internalError;
    }

    @Override
    public String toString() {
        return "UniversalConnectionErrorEvent{" +
                "error=" + error +
                ", internalError=" + internalError +
                '}';
    }
}
