package com.lanmezo.universal.internal.view;

import android.support.annotation.Nullable;

import net.midanex.sdk.VideoProducer;

/**
 * A {@link VideoProducer} of the call screen (camera, UVC camera or video file) that can be paused
 * (hold) and shows its own on-screen debug.
 */
public interface MyVideoProducer extends VideoProducer {

    boolean isPaused();

    /**
     * Puts the producer on hold until resume(). isPaused() then reports true.
     */
    void pause();

    void resume();

    /**
     * @return the size of the produced frames, or null before the first one is known
     */
    @Nullable
    Size getPreviewSize();

    /**
     * Named so that it does not clash with the hidden {@code View.debug()}.
     */
    OnScreenDebug onScreenDebug();
}
