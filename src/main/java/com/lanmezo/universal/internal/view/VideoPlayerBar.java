/*
 * Inflates a playback bar with a play/pause toggle and a seek bar, and keeps both in step with a
 * MediaPlayerController, which must be set before show(), a click or a drag reaches it. While the
 * bar is shown and not being dragged, ProgressHandler keeps one SHOW_PROGRESS message pending, and
 * each run refreshes the button and the seek bar from the controller. show() and hide() fade the
 * bar and flip isShowing, which starts and stops that loop. A drag pauses the loop and blocks
 * hide() until the touch ends, and VisibilityCallback is told on every show().
 */
package com.lanmezo.universal.internal.view;

import android.animation.Animator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.lanmezo.universal.R;

import java.lang.ref.WeakReference;

public class VideoPlayerBar extends LinearLayout {
    /**
     * Used by hide() for the fade-out, so the bar speeds up as it disappears.
     */
    public static final AccelerateInterpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator(1.5f);
    /**
     * Used by show() for the fade-in, so the bar slows as it reaches full opacity.
     */
    public static final DecelerateInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator(1.5f);

    private MediaPlayerController controller;
    /**
     * True between the start and end of a seek-bar touch; while set, updateProgress() leaves the
     * thumb alone, the tick loop stops and hide() does nothing.
     */
    private boolean isDragging;
    /**
     * Read by ProgressHandler to decide whether to schedule the next tick, so clearing it in
     * hide() ends the loop.
     */
    private boolean isShowing;
    private VisibilityCallback visibilityCallback;

    private ProgressHandler handler;

    private AppCompatImageView playPauseButton;
    private SeekBar seekbar;

    /**
     * Holds the bar only through a WeakReference, so a pending message does not keep a detached
     * bar alive; if the bar is collected, the next tick returns and the loop ends.
     */
    private static class ProgressHandler extends Handler {
        static final int SHOW_PROGRESS = 1;

        private final WeakReference<VideoPlayerBar> barReference;

        public ProgressHandler(VideoPlayerBar bar) {
            barReference = new WeakReference<>(bar);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_PROGRESS:
                    // Clears any other queued tick so at most one stays pending, even when show()
                    // and the touch callbacks each post one.
                    removeMessages(SHOW_PROGRESS);

                    VideoPlayerBar bar = barReference.get();
                    if (bar == null) {
                        return;
                    }

                    bar.updatePlayPause();
                    int position = bar.updateProgress();

                    if (!bar.isDragging && bar.isShowing) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // Aligns ticks to whole seconds of playback: at position 12345 ms the
                        // delay is 1000 - 345 = 655 ms, so the next tick lands near 13000 ms. When
                        // paused the delay is a flat 1000 ms.
                        sendMessageDelayed(msg, 1000 - (bar.controller.isPlaying() ? position % 1000 : 0));
                    }

                    break;
            }
        }
    }

    public VideoPlayerBar(Context context) {
        super(context);
        init();
    }

    public VideoPlayerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoPlayerBar(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.universal_view_video_player_bar, this, true);

        playPauseButton = findViewById(R.id.universal_video_player_play_pause);
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles first, then show() restarts the tick loop and fade-in so the bar stays
                // up after a tap.
                doPauseResume();
                show();
            }
        });

        seekbar = findViewById(R.id.universal_video_player_progress);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress runs 0..1000, so the seek target is duration * progress / 1000. The
                    // cast to long keeps the product from overflowing int. Example: 600000 ms *
                    // 500 / 1000 = 300000 ms.
                    controller.seekTo((int)((long) controller.getDuration() * progress / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Set before show() so that show()'s updateProgress() returns early and does not
                // move the thumb under the finger.
                isDragging = true;
                show();
                controller.startSeek();

                // Must come after show(), which posts a tick; removing it here keeps the loop
                // stopped for the whole drag.
                handler.removeMessages(ProgressHandler.SHOW_PROGRESS);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Cleared first so updateProgress() below reads the controller again and the tick
                // loop can reschedule itself.
                isDragging = false;
                updateProgress();
                updatePlayPause();
                show();

                handler.sendEmptyMessage(ProgressHandler.SHOW_PROGRESS);
            }
        });

        // In the layout editor no handler is created, since there is no player to poll.
        if (!isInEditMode()) {
            handler = new ProgressHandler(this);
        }
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Safe to call while already shown: it refreshes the button, posts a tick and reruns the
     * fade-in and the callback each time.
     */
    public void show() {
        // The progress is refreshed only on the hidden-to-shown change; while shown, the tick loop
        // keeps it current.
        if (!isShowing) {
            updateProgress();

            isShowing = true;
        }

        updatePlayPause();

        handler.sendEmptyMessage(ProgressHandler.SHOW_PROGRESS);

        animate()
                .setListener(null)
                .alpha(1f)
                .setInterpolator(DECELERATE_INTERPOLATOR)
                .start();

        setVisibility(View.VISIBLE);

        if (visibilityCallback != null) {
            visibilityCallback.onPlayerBarShown();
        }
    }

    public void hide() {
        // Returns early while dragging so the bar stays visible under the user's finger.
        if (!isShowing || isDragging) {
            return;
        }

        handler.removeMessages(ProgressHandler.SHOW_PROGRESS);

        isShowing = false;

        animate()
                .alpha(0f)
                .setInterpolator(ACCELERATE_INTERPOLATOR)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Visibility drops to GONE only once the fade ends, so the fade stays
                        // visible; show() sets VISIBLE again right away.
                        setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .start();
    }

    public void setMediaPlayerController(MediaPlayerController controller) {
        this.controller = controller;
    }

    private void doPauseResume() {
        if (controller.isPlaying()) {
            controller.pause();
        } else {
            controller.resume();
        }

        updatePlayPause();
    }

    private void updatePlayPause() {
        // The activated state marks "not playing", which the layout's drawable can use to pick the
        // play or pause icon.
        playPauseButton.setActivated(!controller.isPlaying());
    }

    /**
     * Maps the controller position onto the seek bar's 0..1000 range and returns the raw position
     * in ms for ProgressHandler's delay; returns 0 without touching the bar when there is no
     * controller or a drag is in progress.
     */
    private int updateProgress() {
        if (controller == null || isDragging) {
            return 0;
        }

        int position = controller.getCurrentPosition();
        int duration = controller.getDuration();

        if (duration > 0) {
            // The long literal keeps the product from overflowing int: position 3000000 ms times
            // 1000 exceeds the int maximum. Example: 30000 of 120000 ms gives 250.
            final long pos = 1000l * position / duration;
            seekbar.setProgress((int) pos);
        } else {
            // A zero or unknown duration shows an empty bar rather than dividing by zero.
            seekbar.setProgress(0);
        }

        return position;
    }

    public void setCallback(VisibilityCallback callback) {
        this.visibilityCallback = callback;
    }

    public interface VisibilityCallback {
        void onPlayerBarShown();
    }
}
