package com.lanmezo.universal.internal.event;

import android.support.annotation.NonNull;

import net.midanex.sdk.VideoModule;
import net.midanex.sdk.event.Event;

/**
 * Posted on the Rtcc bus when the video profile the camera must send with changes.
 */
public final class LiveSightVideoProfileEvent extends Event {

    @NonNull
    private final VideoModule.Profile profile;

    public LiveSightVideoProfileEvent(@NonNull VideoModule.Profile profile) {
        this.profile = profile;
    }

    @NonNull
    public VideoModule.Profile profile() {
        return profile;
    }

    @Override
    public String toString() {
        return "LiveSightVideoProfileEvent{" +
                "profile=" + profile +
                '}';
    }
}
