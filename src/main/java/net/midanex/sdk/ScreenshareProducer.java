package net.midanex.sdk;

import android.support.annotation.NonNull;

/**
 * Source of the local screenshare of a call: bound to the call's screenshare sink, it pushes frames while started.
 */
public interface ScreenshareProducer {

    /**
     * Frames are pushed into the sink given here while the producer is started.
     */
    void onBind(@NonNull Call call, @NonNull Sink.Screenshare sink);

    void onStart();

    boolean isStarted();

    void onStop();

    void onUnbind();
}
