package com.lanmezo.universal.internal.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Receives the in-band data channel commands of the active call, already decoded.
 */
public interface InbandPipe {

    /**
     * @param action The decoded command
     * @param data   Its parameter, or null for commands without one
     */
    void onDataChannelInbandForward(@NonNull DataChannelAction action, @Nullable String data);
}
