package net.midanex.sdk;

import android.support.annotation.NonNull;

/**
 * Source of the local video of a call: bound to the call's video sink, it pushes frames while started.
 */
public interface VideoProducer {

    /**
     * Frames are pushed into the sink given here while the producer is started.
     */
    void onBind(@NonNull Call call, @NonNull Sink.Video sink);

    void onStart();

    boolean isStarted();

    void onStop();

    void onUnbind();
}
