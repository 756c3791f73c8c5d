/*
 * Periodically captures an Android View into a bitmap and hands each frame to a screen-share sink.
 * Capture runs on the main looper: each CAPTURE draws the view into a reused bitmap, downscaled
 * when its pixel count exceeds the sink's maximum, then queues SEND on a private background
 * thread. That thread pushes the frame and posts the next CAPTURE, so one capture-send loop runs
 * at roughly one frame per second. teardown stops both queues and sends FINISH, which frees the
 * bitmap and ends the thread.
 */
package net.midanex.sdk.internal.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import net.midanex.sdk.Sink;
import net.midanex.sdk.util.Logger;

public class ScreenshareProducerHandler extends Handler {

    private static final Logger log = Logger.SCREEN_SHARE;

    private static final int CAPTURE = 1;

    private final Sink.Screenshare sink;

    /**
     * Held weakly so the producer does not keep the view alive; once it is collected, doCapture
     * does nothing and schedules nothing, so the loop stops.
     */
    private final WeakReference<View> view;

    private boolean isTeardown;

    private final HandlerThread senderHandlerThread;

    private final SenderHandler senderHandler;

    private Bitmap bitmap;

    private Canvas canvas;

    @Nullable
    private ScreenshareProducerHandlerCallback callback;

    public ScreenshareProducerHandler(@NonNull final View view, @NonNull final Sink.Screenshare sink) {
        // Bound to the main looper so handleMessage, and thus view.draw, runs on the UI thread.
        super(Looper.getMainLooper());
        this.sink = sink;
        this.view = new WeakReference<>(view);
        this.senderHandlerThread = new HandlerThread("ScreenshareSenderHandlerThread");
        this.senderHandlerThread.start();
        this.senderHandler = new SenderHandler(senderHandlerThread.getLooper());
        // Starts the loop; later captures are posted only by the sender thread or by the zero-size
        // retry.
        sendEmptyMessage(CAPTURE);
    }

    public void setCallback(@Nullable final ScreenshareProducerHandlerCallback callback) {
        this.callback = callback;
    }

    /**
     * Repeated calls do nothing. FINISH is queued behind nothing else on the sender looper, and
     * since that looper handles one message at a time, any SEND already running completes before
     * resources are released.
     */
    public void teardown() {
        if (!isTeardown) {
            isTeardown = true;
            removeCallbacksAndMessages(null);
            senderHandler.removeCallbacksAndMessages(null);
            senderHandler.sendEmptyMessage(SenderHandler.FINISH);
        }
    }

    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {
            case CAPTURE:
                doCapture();
                break;
            default:
                super.handleMessage(msg);
        }
    }

    private synchronized void doCapture() {
        if (!isTeardown) {
            Bitmap bitmap = this.bitmap;
            Canvas canvas = this.canvas;
            final View view = this.view.get();
            if (view != null) {
                final boolean isWebView = view instanceof WebView;
                final int w = view.getWidth();
                final int h = view.getHeight();
                final int size = w * h;
                int ow = w;
                int oh = h;
                // A view with zero width or height is not captured; no SEND is queued, so a new
                // capture is posted after the usual pacing delay to retry once it is laid out.
                if (w > 0 && h > 0) {
                    double scalingFactor = 1.0;
                    boolean exceedsSizeLimit = false;
                    // For example, a factor of 0.5 on a 2000x1000 view gives a 1000x500 output;
                    // the int casts truncate any fraction.
                    if (size > Sink.Screenshare.MAX_RESOLUTION) {
                        scalingFactor = Sink.scalingFactor(w, h, Sink.Screenshare.MAX_RESOLUTION);
                        ow = (int) (w * scalingFactor);
                        oh = (int) (h * scalingFactor);
                        exceedsSizeLimit = true;
                    }
                    if (canvas == null) {
                        canvas = new Canvas();
                    }
                    // The bitmap and canvas are reused across frames and reallocated only when the
                    // output size changes, so the size callbacks fire only on the first frame and
                    // on resize.
                    if (bitmap == null || bitmap.getWidth() != ow || bitmap.getHeight() != oh) {
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        if (exceedsSizeLimit) {
                            if (log.i) {
                                log.d(
                                        "Screenshare exceed allowed size limit! %dx%d (%dpx) is greater than %dpx",
                                        w, h, size, Sink.Screenshare.MAX_RESOLUTION);
                                log.i("Scaling factor of %f will be applied -> %dx%d", scalingFactor, ow, oh);
                            }
                            if (callback != null) {
                                callback.onScreenshareProducerSize(w, h, ow, oh);
                            }
                        } else {
                            if (callback != null) {
                                callback.onScreenshareProducerSize(ow, oh);
                            }
                        }
                        // ARGB_8888 uses four bytes per pixel; marking it opaque tells drawing and
                        // consumers to ignore the alpha channel.
                        bitmap = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888);
                        bitmap.setHasAlpha(false);
                        canvas.setBitmap(bitmap);
                    }
                    if (isWebView) {
                        canvas.save();
                        // The scroll offset is multiplied by the factor because this translate is
                        // applied before the scale below, so it works in output pixels.
                        canvas.translate(-view.getScrollX() * (float) scalingFactor,
                                -view.getScrollY() * (float) scalingFactor);
                    }
                    if (scalingFactor < 1.0) {
                        canvas.save();
                        canvas.scale((float) scalingFactor, (float) scalingFactor);
                    }
                    view.draw(canvas);
                    // Restores run in reverse order of the saves so the canvas matrix returns to
                    // identity before the next frame.
                    if (scalingFactor < 1.0) {
                        canvas.restore();
                    }
                    if (isWebView) {
                        canvas.restore();
                    }
                    this.bitmap = bitmap;
                    this.canvas = canvas;
                    // Drops any SEND not yet handled so only the newest frame is queued.
                    senderHandler.removeMessages(SenderHandler.SEND);
                    if (!isTeardown) {
                        // Clears any other pending capture, since the sender posts the next one
                        // after its push.
                        removeMessages(CAPTURE);
                        senderHandler.sendMessage(
                                senderHandler.obtainMessage(SenderHandler.SEND, bitmap));
                    }
                } else {
                    sendEmptyMessageDelayed(CAPTURE, SenderHandler.TIMEOUT);
                }
            }
        }
    }

    private class SenderHandler extends Handler {

        public static final int SEND = 1;

        public static final int FINISH = 0;

        /**
         * Pacing between captures in milliseconds, also the retry delay for a view not yet laid
         * out.
         */
        private static final long TIMEOUT = 1000;

        public SenderHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case SEND:
                    if (!isTeardown) {
                        final long ts = System.currentTimeMillis();
                        final Sink.Screenshare sink = ScreenshareProducerHandler.this.sink;
                        final Bitmap bitmap = (Bitmap) msg.obj;
                        // A null or already recycled frame is skipped, and then this message
                        // schedules no further capture.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            final boolean isSent = sink.push(bitmap);
                            if (isSent && ScreenshareProducerHandler.this.callback != null) {
                                ScreenshareProducerHandler.this.callback.onScreenshareProducerSend();
                            }
                            // A frame the producer has since replaced is no longer reused by
                            // capture, so it is recycled here; the current bitmap is kept.
                            if (bitmap != ScreenshareProducerHandler.this.bitmap) {
                                bitmap.recycle();
                            }
                            if (!isTeardown) {
                                // Push time is subtracted only after a successful push: a 300 ms
                                // push gives a 700 ms delay, a 1500 ms push gives 0, and a
                                // rejected frame waits the full 1000 ms.
                                long delay = TIMEOUT;
                                if (isSent) {
                                    final long offset = System.currentTimeMillis() - ts;
                                    delay = Math.max(0, delay - offset);
                                }
                                ScreenshareProducerHandler.this.sendEmptyMessageDelayed(CAPTURE, delay);
                            }
                        }
                    }
                    break;
                case FINISH:
                    if (ScreenshareProducerHandler.this.bitmap != null) {
                        ScreenshareProducerHandler.this.bitmap.recycle();
                        ScreenshareProducerHandler.this.bitmap = null;
                    }
                    if (ScreenshareProducerHandler.this.canvas != null) {
                        ScreenshareProducerHandler.this.canvas = null;
                    }
                    // quit stops the looper after this message, so any later SEND is never
                    // handled.
                    ScreenshareProducerHandler.this.senderHandlerThread.quit();
                    ScreenshareProducerHandler.this.view.clear();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

    }

    /**
     * The two-argument size call reports the output size when no scaling is needed; the
     * four-argument form gives the view size and the downscaled output size.
     * onScreenshareProducerSend follows each push the sink accepts.
     */
    public interface ScreenshareProducerHandlerCallback {

        @WorkerThread
        void onScreenshareProducerSend();

        @WorkerThread
        void onScreenshareProducerSize(final int w, final int h);

        @WorkerThread
        void onScreenshareProducerSize(final int iw, final int ih, final int ow, final int oh);

    }

}
