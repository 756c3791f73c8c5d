package com.lanmezo.universal.internal.view;

/**
 * Playback controls driven by the {@link VideoPlayerBar}. Times are in milliseconds.
 */
public interface MediaPlayerController {

    boolean isPlaying();

    void pause();

    void resume();

    /**
     * The user started dragging the seek bar.
     */
    void startSeek();

    /**
     * pos is in milliseconds, like getDuration() and getCurrentPosition().
     */
    void seekTo(int pos);

    int getDuration();

    int getCurrentPosition();
}
