package net.midanex.sdk;

import android.support.annotation.NonNull;

/**
 * Shows the screenshare a call receives: gets its frames while started.
 */
public interface ScreenshareConsumer {

    void onBind(@NonNull Call call);

    void onStart();

    /**
     * Should report true between onStart and onStop.
     */
    boolean isStarted();

    void onStop();

    void onUnbind();

    void onFrame(@NonNull Frame frame);
}
