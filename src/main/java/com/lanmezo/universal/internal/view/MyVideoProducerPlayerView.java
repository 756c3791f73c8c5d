/*
 * Plays a video from a Uri on a muted MediaPlayer drawn onto this TextureView, and while playing
 * it repeatedly captures the shown frames into a bitmap and pushes them to a call's video sink.
 * onBind supplies the call and sink. Once the view is started, the surface exists and a uri is
 * loaded, startRendering creates the player and a SenderHandler capture thread, and the prepared
 * listener starts or restores playback. onStop, surface loss or unloadUri tear both down. Position
 * and paused state survive a surface loss through the restored fields, and can be saved into and
 * read back from call parameter extras. Player changes are announced through DataChannelAction and
 * an OnPlayerCallback posted to the UI thread.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.AnyThread;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toast;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.model.DataChannelAction;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantLock;

import net.midanex.sdk.Call;
import net.midanex.sdk.Jni;
import net.midanex.sdk.Sink;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ScaleType;

@Keep
public class MyVideoProducerPlayerView extends TextureView implements TextureView.SurfaceTextureListener, MediaPlayerController, MyVideoProducer, VideoProducer {

    private static final Logger log = Logger.VIDEO_PRODUCER;

    /**
     * View bounds; updateScaling fills it and maps it onto dst.
     */
    private final RectF src = new RectF();

    /**
     * Target rectangle for the video content, computed from the scale type and the video size.
     */
    private final RectF dst = new RectF();

    private final Matrix matrix = new Matrix();

    /**
     * Destination for captured frames, read on the sender thread; while it is null the sender
     * skips pushing.
     */
    private Sink.Video sink;

    /**
     * Supplies the capture framerate; replaced by the call's parameters on bind and reset to
     * defaults on unbind.
     */
    @NonNull
    private Call.Parameters parameters = new Call.Parameters();

    private Call call;

    private ReentrantLock lock = new ReentrantLock();

    private ScaleType scaleType = ScaleType.FIT;

    /**
     * Video size reported by the player; null until known and after destroy, and capture is
     * skipped while it is null.
     */
    @Nullable
    private Size previewSize;

    /**
     * Reused output of the ViewUtils measure helpers.
     */
    @NonNull
    private final Dimension measureDim = new Dimension();

    private boolean isStarted;

    /**
     * True from a successful mediaPlayerInit until mediaPlayerDestroy; keeps startRendering from
     * creating a second player.
     */
    private boolean isRendering;

    private boolean isPaused;

    @Nullable
    private Surface surface;

    @Nullable
    private Uri uri;

    @Nullable
    private MediaPlayer mp;

    /**
     * Tracked by hand because MediaPlayer does not expose its state; IDLE and PREPARING make
     * isMediaPlayerReady false.
     */
    private MediaPlayerState mpState = MediaPlayerState.IDLE;

    @Nullable
    private VideoPlayerBar bar;

    private SenderHandler senderHandler;

    /**
     * Together with restoredPaused and restoredSeekTo, holds the state the next prepared player
     * reapplies; set on surface loss or restore(), cleared by onStop and resetState.
     */
    private boolean restored;

    private boolean restoredPaused;

    private int restoredSeekTo;

    @NonNull
    final OnScreenDebug debug = new OnScreenDebug();

    private String who;

    private OnPlayerCallback playerCallback;

    public MyVideoProducerPlayerView(Context context) {
        super(context);
        init();
    }

    public MyVideoProducerPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyVideoProducerPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Skipped in layout editors, so no debug overlay or surface listener is set up there.
        if (!isInEditMode()) {
            who = ViewUtils.whoami(this);
            debug.init(this);
            setSurfaceTextureListener(this);
        }
    }

    @Override
    public void onBind(@NonNull Call call, @NonNull Sink.Video sink) {
        log.d("onBind()");
        this.call = call;
        this.sink = sink;
        this.parameters = call.parameters();
        debug.bind(call);
    }

    @Override
    public void onStart() {
        log.d("onStart()");
        isStarted = true;
        isPaused = false;
        debug.start();
        // May do nothing yet; rendering also needs a surface and a uri, and whichever arrives last
        // triggers it.
        startRendering();
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onStop() {
        log.d("onStop()");
        isStarted = false;
        isPaused = false;
        debug.stop();
        stopRendering();
        // Cleared after stopping, so a later start plays from the beginning instead of a saved
        // position.
        restored = false;
        restoredPaused = false;
        restoredSeekTo = 0;
    }

    @Override
    public void onUnbind() {
        log.d("onUnbind()");
        this.isStarted = false;
        this.isPaused = false;
        this.parameters = new Call.Parameters();
        debug.unbind();
        this.call = null;
        this.sink = null;
        // Without a video size, onMeasure falls back to the plain specs, hence the posted
        // relayout.
        this.previewSize = null;
        postRequestLayout();
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    @UiThread
    public void setScaleType(@NonNull ScaleType type) {
        log.d("setScaleType(%s)", type);
        this.scaleType = type;
        updateScaling();
    }

    public void setDebugEnabled(boolean enabled) {
        log.d("setDebugEnabled(%b) %s", enabled, who);
        debug.enable(enabled);
    }

    public boolean isDebugEnabled() {
        return debug.isEnabled();
    }

    @AnyThread
    private void postRequestLayout() {
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        log.d("onAttachedToWindow()");
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        log.d("onDetachedFromWindow()");
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        debug.updateScreenSize(w, h);
        updateScaling();
    }

    public void setOnPlayerCallback(OnPlayerCallback playerCallback) {
        this.playerCallback = playerCallback;
    }

    @UiThread
    private void updateScaling() {
        // Source is the view bounds; with no video size the content size equals the view, so dst
        // depends only on the scale type.
        src.right = getWidth();
        src.bottom = getHeight();
        final float w = previewSize == null ? src.right : previewSize.width;
        final float h = previewSize == null ? src.bottom : previewSize.height;
        ViewUtils.applyScalingTo(scaleType, dst, w, h, src.right, src.bottom);
        // FILL maps the view bounds exactly onto dst, so the TextureView content is drawn inside
        // dst.
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
        setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        log.d("onSurfaceTextureAvailable(%d, %d)", width, height);
        this.surface = new Surface(surface);
        startRendering();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        log.d("onSurfaceTextureSizeChanged(%d, %d)", width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        log.d("onSurfaceTextureDestroyed()");
        // Position is saved before stopRendering, because destroy resets mpState and readiness
        // would then be false.
        if (isMediaPlayerReady(mp)) {
            restored = true;
            restoredSeekTo = mp.getCurrentPosition();
            restoredPaused = !mp.isPlaying();
        }
        this.surface = null;
        stopRendering();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @AnyThread
    private void startRendering() {
        log.d("startRendering() " + who);
        if ((surface != null) && !isRendering && (uri != null)) {
            mediaPlayerInit();
            // Posted because this can run on any thread while scaling and layout need the UI
            // thread.
            post(new Runnable() {
                @Override
                public void run() {
                    updateScaling();
                    requestLayout();
                }
            });
        }
    }

    @AnyThread
    private void stopRendering() {
        log.d("stopRendering()");
        if (isRendering) {
            mediaPlayerDestroy();
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    private void restartRendering() {
        log.d("restartRendering()");
        // Only used when a player is running, so loadUri swaps to the new uri by tearing down and
        // recreating the player.
        if (isStarted && isRendering) {
            stopRendering();
            startRendering();
        }
    }

    @Override
    public boolean isPaused() {
        return isPaused;
    }

    @Override
    public void pause() {
        log.d("pause()");
        mediaPlayerPause();
    }

    @Override
    public void resume() {
        log.d("resume()");
        mediaPlayerResume();
    }

    @Override
    @Nullable
    public Size getPreviewSize() {
        return previewSize;
    }

    @Override
    public OnScreenDebug onScreenDebug() {
        return debug;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Local copy, since the player callback may replace the field during measurement.
        final Size previewSize = this.previewSize;
        if (previewSize != null) {
            ViewUtils.measureWithPreviewSize(measureDim, previewSize, widthMeasureSpec, heightMeasureSpec);
        } else {
            ViewUtils.measureWithSpecs(measureDim, widthMeasureSpec, heightMeasureSpec);
        }
        setMeasuredDimension(measureDim.width, measureDim.height);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The attached bar always mirrors this view's visibility.
        if (bar != null) {
            bar.setVisibility(visibility);
        }
    }

    public void setVideoPlayerBar(VideoPlayerBar bar) {
        this.bar = bar;
        // Visibility is synced at attach time, and the bar gets this view to drive seek and play
        // controls.
        this.bar.setVisibility(getVisibility());
        this.bar.setMediaPlayerController(this);
    }

    public void showBar() {
        log.d("showBar()");
        // The bar is shown only for a ready player; off the main thread the call reposts itself,
        // so readiness is checked again there.
        if (isMediaPlayerReady(mp)) {
            if (bar != null) {
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    bar.show();
                } else {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            showBar();
                        }
                    });
                }
            }
        }
    }

    @AnyThread
    @SuppressLint("WrongThread")
    public void hideBar() {
        log.d("hideBar()");
        if (bar != null) {
            if ( Looper.getMainLooper() == Looper.myLooper()) {
                bar.hide();
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        hideBar();
                    }
                });
            }
        }
    }

    public void loadUri(@NonNull Uri uri) {
        log.d("loadUri(%s)", uri);
        this.uri = uri;
        // A running player is restarted so the new uri takes effect; otherwise startRendering
        // waits for start and surface as usual.
        if (isRendering) {
            restartRendering();
        } else {
            startRendering();
        }
    }

    public void unloadUri() {
        log.d("unloadUri()");
        // The uri field is kept, so a later startRendering, for example on a new surface, loads it
        // again.
        if (uri != null) {
            if (isRendering) {
                stopRendering();
            }
        }
    }

    /**
     * Drops any pending restore so the next prepared player starts at zero and plays.
     */
    public void resetState() {
        this.restored = false;
        this.restoredSeekTo = 0;
        this.restoredPaused = false;
    }

    public void restore(Call.Parameters p) {
        final Bundle bundle = p.extras();
        final Uri uri = bundle.getParcelable("VIDEO_URI");
        if (uri != null) {
            // Set before loadUri so the prepared listener seeks to the saved position and applies
            // the paused flag.
            this.restored = true;
            this.restoredSeekTo = bundle.getInt("VIDEO_URI_SEEK", 0);
            this.restoredPaused = bundle.getBoolean("VIDEO_URI_PAUSED", false);
            loadUri(uri);
        }
    }

    public void saveState(Call.Parameters p) {
        final Bundle bundle = p.extras();
        // Without a ready player the keys are removed, so a later restore starts from the
        // beginning.
        if (isMediaPlayerReady(mp)) {
            bundle.putInt("VIDEO_URI_SEEK", getCurrentPosition());
            bundle.putBoolean("VIDEO_URI_PAUSED", !isPlaying());
        } else {
            bundle.remove("VIDEO_URI_SEEK");
            bundle.remove("VIDEO_URI_PAUSED");
        }
    }

    @SuppressLint("WrongThread")
    @AnyThread
    private void mediaPlayerInit() {
        log.d("mediaPlayerInit()");
        try {
            // State moves to PREPARING only after prepareAsync succeeds; on any exception it stays
            // IDLE and isRendering stays false.
            mpState = MediaPlayerState.IDLE;
            mp = new MediaPlayer();
            // Both channels at zero volume, so the video plays silently here.
            mp.setVolume(0.0f, 0.0f);
            mp.setOnCompletionListener(completionListener);
            mp.setOnPreparedListener(preparedListener);
            mp.setOnErrorListener(errorListener);
            mp.setOnInfoListener(infoListener);
            mp.setOnVideoSizeChangedListener(videoSizeChangedListener);
            mp.setDataSource(getContext().getApplicationContext(), uri);
            mp.setSurface(surface);
            mp.setLooping(false);
            mp.prepareAsync();
            mpState = MediaPlayerState.PREPARING;
        } catch (Exception e) {
            log.e("Error while creating the MediaPlayer", e);
            mpState = MediaPlayerState.IDLE;
            // Returning early creates no sender and leaves isRendering false, so a later
            // startRendering can try again.
            return;
        }
        isRendering = true;
        // The capture loop starts with the player and uses the current call's framerate.
        senderHandler = SenderHandler.create(this);
        senderHandler.updateTimeout(parameters);
        DataChannelAction.STARTED_PLAYER.send();
        post(new Runnable() {
            @Override
            public void run() {
                playerCallback.onPlayerStart();
            }
        });
    }

    @AnyThread
    private void mediaPlayerDestroy() {
        log.d("mediaPlayerDestroy()");
        hideBar();
        if (senderHandler != null) {
            senderHandler.teardown();
            senderHandler = null;
        }
        if (mp != null) {
            try {
                // stop throws IllegalStateException in states where stopping is not allowed;
                // catching it lets reset and release still run.
                mp.stop();
            } catch (IllegalStateException e) {
                log.e("Error while stopping the MediaPlayer", e);
            }
            mp.reset();
            mp.release();
            mp = null;
        }
        isRendering = false;
        isPaused = false;
        // Cleared so measurement and capture stop using the old video's size.
        previewSize = null;
        mpState = MediaPlayerState.IDLE;
        DataChannelAction.STOPPED_PLAYER.send();
        post(new Runnable() {
            @Override
            public void run() {
                playerCallback.onPlayerStop();
            }
        });
    }

    private void mediaPlayerResume() {
        log.d("mediaPlayerResume()");
        if (isMediaPlayerReady(mp)) {
            isPaused = false;
            // start failing at runtime shows an error toast and unloads, so none of the resume
            // notifications below are sent.
            if (!mp.isPlaying()) {
                try{
                    mp.start();
                }catch (RuntimeException ex) {
                    Toast.makeText(getContext(), R.string.universal_call_error_video_file, Toast.LENGTH_SHORT).show();
                    unloadUri();
                    return;
                }
            }
            mpState = MediaPlayerState.STARTED;
            showBar();
            DataChannelAction.RESUMED_PLAYER.send();
            post(new Runnable() {
                @Override
                public void run() {
                    playerCallback.onPlayerResume();
                }
            });
        }
    }

    private void mediaPlayerPause() {
        log.d("mediaPlayerPause()");
        if (isMediaPlayerReady(mp)) {
            // Marks paused even if the player had already stopped playing, as after completion, so
            // the sender slows to its paused interval.
            isPaused = true;
            if (mp.isPlaying()) {
                mp.pause();
            }
            mpState = MediaPlayerState.PAUSED;
            DataChannelAction.PAUSED_PLAYER.send();
            post(new Runnable() {
                @Override
                public void run() {
                    playerCallback.onPlayerPause();
                }
            });
        }
    }

    public void seekToRelative(int pos) {
        log.d("seekToRelative(%d)", pos);
        if (isMediaPlayerReady(mp)) {
            // Clamped into the duration: at position 5000 with duration 8000, +4000 gives
            // min(9000, 8000) = 8000 and -7000 gives max(0, -2000) = 0.
            mp.seekTo(Math.max(0, Math.min(mp.getCurrentPosition() + pos, mp.getDuration())));
        }
    }

    @Override
    public void startSeek() {
        log.d("startSeek()");
        post(new Runnable() {
            @Override
            public void run() {
                playerCallback.onPlayerStartSeek();
            }
        });
    }

    @Override
    public void seekTo(int pos) {
        log.d("seekTo(%d)", pos);
        if (isMediaPlayerReady(mp)) {
            mp.seekTo(pos);
        }
    }

    @Override
    public int getDuration() {
        return !isMediaPlayerReady(mp) ? 0 : mp.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return !isMediaPlayerReady(mp) ? 0 : mp.getCurrentPosition();
    }

    @Override
    public boolean isPlaying() {
        return isMediaPlayerReady(mp) && mp.isPlaying();
    }

    private boolean isMediaPlayerReady(MediaPlayer m) {
        // Ready means bound to a live player, started, rendering and past preparation; every
        // player query returns a neutral value otherwise.
        return m != null && isStarted && isRendering && mpState != MediaPlayerState.IDLE && mpState != MediaPlayerState.PREPARING;
    }

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            log.d("onCompletion()");
            // Pause, then rewind, leaves the video held on its first frame instead of ending
            // playback.
            pause();
            seekTo(0);
        }
    };

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            log.d("onPrepared()");
            mpState = MediaPlayerState.PREPARED;
            // If the view was stopped while preparing, the fresh player is destroyed at once.
            if (isStarted && isRendering) {
                if (restored) {
                    log.d( "use restored values (seek:%d, paused:%b)", restoredSeekTo, restoredPaused);
                    seekTo(restoredSeekTo);
                    if (restoredPaused) {
                        // Resume followed by pause leaves the player paused at the restored
                        // position, after showing the bar and sending both notifications.
                        mediaPlayerResume();
                        mediaPlayerPause();
                    } else {
                        mediaPlayerResume();
                    }
                } else {
                    mediaPlayerResume();
                }
            } else {
                mediaPlayerDestroy();
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            log.d("onError(what:" + what + " extra:" + extra);
            // Stops everything; returning true marks the error as handled, so MediaPlayer does not
            // also call the completion listener.
            onStop();
            return true;
        }
    };

    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Returning false reports info events as unhandled.
            return false;
        }
    };

    private MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            log.d("onVideoSizeChanged(width:" + width + " height:" + height);
            // The new size drives measurement, scaling and the capture gate; layout is posted
            // since this may not run on the UI thread.
            previewSize = new Size(width, height);
            postRequestLayout();
        }
    };

    @Nullable
    public Bitmap snapshot() {
        if (senderHandler != null) {
            Bitmap bmp = senderHandler.bmp;
            if ((bmp != null) && !bmp.isRecycled()) {
                final ViewParent parent = getParent();
                // The copy is mutable only when a wrapper parent must draw onto it through a
                // Canvas.
                Bitmap result = bmp.copy(bmp.getConfig(), parent instanceof MyVideoProducerWrapper);
                // The copy, not the sender's shared bitmap, is converted, so the next capture is
                // unaffected.
                Jni.nConvertBGR2RGB(result);
                if (parent instanceof MyVideoProducerWrapper) {
                    final Canvas canvas = new Canvas(result);
                    final MyVideoProducerWrapper wrapper = (MyVideoProducerWrapper)parent;
                    wrapper.drawing.draw(canvas, new Rect(0, 0, result.getWidth(), result.getHeight()));
                }
                return result;
            }
        }
        return null;
    }

    /**
     * Runs the frame capture loop on its own HandlerThread, rescheduling SEND after each frame
     * until teardown queues FINISH. The view is held weakly, and a collected view ends the loop.
     */
    private static class SenderHandler extends Handler {

        /**
         * Frame interval in milliseconds while the view is paused.
         */
        private static final int TIMEOUT_PAUSED = 200;

        public static final int SEND = 1;

        public static final int FINISH = 2;

        private final HandlerThread handler;

        private final WeakReference<MyVideoProducerPlayerView> player;

        /**
         * Interval between captures in milliseconds, until updateTimeout derives it from the
         * framerate.
         */
        private long timeout = 30;

        private boolean isTeardown;

        /**
         * Capture buffer reused across frames; snapshot copies it from other threads.
         */
        private Bitmap bmp;

        private SenderHandler(HandlerThread handler, MyVideoProducerPlayerView player) {
            super(handler.getLooper());
            this.handler = handler;
            this.player = new WeakReference<MyVideoProducerPlayerView>(player);
        }

        public static SenderHandler create(MyVideoProducerPlayerView player) {
            final HandlerThread handler = new HandlerThread("VideoPlayerHandlerThread");
            handler.start();
            final SenderHandler sender = new SenderHandler(handler, player);
            // The first SEND starts the self-rescheduling loop.
            sender.sendEmptyMessage(SEND);
            return sender;
        }

        /*
         * (non-Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            // After teardown only FINISH is handled, so a stray SEND cannot capture into a
            // recycled bitmap.
            if (!isTeardown || msg.what == FINISH) {
                switch (msg.what) {
                    case SEND:
                        final MyVideoProducerPlayerView view = player.get();
                        if (view != null) {
                            long time = System.currentTimeMillis();
                            boolean pushed = false;
                            final Sink.Video sink = view.sink;
                            final Size size = view.previewSize;
                            try {
                                if (view.isRendering && (sink != null) && (size != null)) {
                                    // scale the captured frame to fit within 640x480
                                    int width = view.getWidth();
                                    int height = view.getHeight();
                                    // For a 1080x1920 view, f = min(640/1920, 480/1080) = 0.333,
                                    // giving 360x640. The compound assignments truncate to int.
                                    float f = Math.min(640f / Math.max(width, height), 480f / Math.min(width, height));
                                    width *= f;
                                    height *= f;
                                    // A new buffer is made only when the scaled size changes or
                                    // the old one was recycled; getBitmap then draws the view
                                    // content into it.
                                    if ((bmp == null) || bmp.isRecycled() || (bmp.getWidth() != width) || (bmp.getHeight() != height)) {
                                        bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                        bmp = view.getBitmap(bmp);
                                        view.debug.updateSharedSize(width, height, true);
                                    } else {
                                        bmp = view.getBitmap(bmp);
                                    }
                                    pushed = sink.push(bmp);
                                    if (view.debug.isEnabled()) {
                                        view.debug.hit(pushed);
                                        ((ViewGroup)view.getParent()).postInvalidate();
                                    }
                                }
                            } catch (Exception e) {
                                log.e(e.getMessage());
                            }
                            // When a frame was pushed, the time spent is subtracted: with a 33 ms
                            // interval and 10 ms of work, the next SEND comes after 23 ms.
                            final long delay = view.isPaused ? TIMEOUT_PAUSED : timeout;
                            sendEmptyMessageDelayed(SEND, pushed ? Math.max(0, delay - (System.currentTimeMillis() - time)) : delay);
                        } else {
                            teardown();
                        }
                        break;
                    case FINISH:
                        if (bmp != null) {
                            bmp.recycle();
                            bmp = null;
                        }
                        // Ends the thread's looper and drops the view reference, so this handler
                        // does nothing further.
                        handler.quit();
                        player.clear();
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }

        public void updateTimeout(Call.Parameters parameters) {
            // Interval is 1000 divided by frames per second, truncated: 15 fps gives 66 ms.
            timeout = (long)(1000f / parameters.videoFramerate());
        }

        /**
         * Teardown methods
         */
        public void teardown() {
            // Pending SENDs are dropped first, and FINISH is queued only once, however often
            // teardown is called.
            removeCallbacksAndMessages(null);
            if (!isTeardown) {
                sendEmptyMessage(FINISH);
                isTeardown = true;
            }
        }
    }

    /**
     * The MediaPlayer states this view tracks in mpState.
     */
    private static enum MediaPlayerState {

        IDLE,

        PREPARING,

        PREPARED,

        STARTED,

        PAUSED;
    }

    /**
     * Every notification is posted with post, so it runs on the UI thread.
     */
    public interface OnPlayerCallback {

        @UiThread
        void onPlayerStart();

        @UiThread
        void onPlayerStop();

        @UiThread
        void onPlayerResume();

        @UiThread
        void onPlayerPause();

        @UiThread
        void onPlayerStartSeek();

    }

}
