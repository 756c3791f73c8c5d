package net.midanex.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Shows the video of one participant of a call: receives that participant's frames while started.
 */
public interface VideoConsumer {

    void onBind(@NonNull Call call, @NonNull Participant participant);

    /**
     * May be null. When bound, this is the participant whose frames this consumer receives.
     */
    @Nullable
    Participant participant();

    void onStart();

    boolean isStarted();

    void onStop();

    void onUnbind();

    void onFrame(@NonNull Frame frame);
}
