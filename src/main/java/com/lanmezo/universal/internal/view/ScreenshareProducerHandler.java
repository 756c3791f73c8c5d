/*
 * Captures a view into a bitmap on the main thread at a fixed rate and pushes each frame to a
 * screenshare sink from a dedicated sender thread. The constructor starts the sender thread and
 * posts the first CAPTURE. Each capture draws the view, scaled down if its pixel area exceeds the
 * limit, and posts a SEND carrying the bitmap. The sender pushes that bitmap, reports through the
 * optional callback, and schedules the next CAPTURE on the main looper, so captures and sends
 * alternate in one loop. The bitmap and canvas are shared by both threads and reused while the
 * view size stays the same; teardown stops the loop and has the sender thread free them.
 */
package com.lanmezo.universal.internal.view;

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

    private static final Logger log = net.midanex.sdk.util.Logger.SCREEN_SHARE;

    /**
     * Message id handled on the main looper; SEND and FINISH are handled by the sender thread's
     * own handler.
     */
    private static final int CAPTURE = 1;

    /** Largest number of pixels sent per frame; bigger views are scaled down. */
    private static final int MAX_AREA = 2073600;

    /**
     * Set once by teardown and read by both threads to stop the capture and send loop.
     */
    private boolean isTeardown;
    /**
     * Reused between captures while width and height stay the same; when the size changes, the old
     * bitmap is recycled and replaced.
     */
    private Bitmap bitmap;
    private Canvas canvas;

    private final HandlerThread senderHandlerThread;
    private final SenderHandler senderHandler;
    private final Sink.Screenshare sink;
    /**
     * A cleared reference makes doCapture return without rescheduling, which ends the loop.
     */
    private final WeakReference<View> view;

    public interface ScreenshareProducerHandlerCallback {

        @WorkerThread
        public void onScreenshareProducerSize(int width, int height);

        @WorkerThread
        public void onScreenshareProducerSize(int originalWidth, int originalHeight, int scaledWidth, int scaledHeight);

        @WorkerThread
        public void onScreenshareProducerSend(boolean pushedToSdk);
    }

    @Nullable
    private ScreenshareProducerHandlerCallback callback;

    public ScreenshareProducerHandler(@NonNull View view, @NonNull Sink.Screenshare sink) {
        // Runs on the main looper because the view is drawn there.
        super(Looper.getMainLooper());
        this.sink = sink;
        this.view = new WeakReference<>(view);
        this.senderHandlerThread = new HandlerThread("ScreenshareSenderHandlerThread");
        this.senderHandlerThread.start();
        senderHandler = new SenderHandler(senderHandlerThread.getLooper());
        // WebViews are captured once per second (a 1000 ms period) instead of at the default 200
        // ms.
        if (view instanceof WebView) {
            senderHandler.setFps(1);
        }
        // First capture; each later one is scheduled by the sender thread after a send, or retried
        // by doCapture itself while the view has no size yet.
        sendEmptyMessage(CAPTURE);
    }

    public void setCallback(@Nullable ScreenshareProducerHandlerCallback callback) {
        this.callback = callback;
    }

    /**
     * Only the first call acts: it drops pending captures and sends, then queues FINISH so the
     * sender thread recycles the bitmap and quits its own looper.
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
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case CAPTURE:
                doCapture();
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

    private synchronized void doCapture() {
        if (isTeardown) {
            return;
        }
        Bitmap b = bitmap;
        Canvas c = canvas;

        View v = view.get();

        if (v == null) {
            return;
        }

        final boolean webView = v instanceof WebView;
        final int originalWidth = v.getWidth();
        final int originalHeight = v.getHeight();
        final int area = originalWidth * originalHeight;
        // A view that has not been laid out yet reports a size of 0, and a bitmap cannot be
        // created with that size. The capture is retried after one frame period in this case.
        if (originalWidth <= 0 || originalHeight <= 0) {
            sendEmptyMessageDelayed(CAPTURE, senderHandler.timeout);
            return;
        }
        int width = originalWidth;
        int height = originalHeight;
        // Scaling happens only when the area is strictly greater than MAX_AREA: 1920x1080 is
        // exactly 2073600 and is drawn unscaled, while 2560x1440 is scaled by the factor from
        // Sink.scalingFactor, with each side truncated to int.
        boolean scale = area > MAX_AREA;
        double scaleFactor = 1.0;
        if (scale) {
            scaleFactor = Sink.scalingFactor(width, height, MAX_AREA);
            width = (int) (width * scaleFactor);
            height = (int) (height * scaleFactor);
        }

        if (c == null) {
            c = new Canvas();
        }

        // A bitmap is created only on the first capture or after a size change, and only then is
        // the callback told the size; for a scaled view it receives both the original and the
        // scaled size.
        if (b == null || b.getWidth() != width || b.getHeight() != height) {
            if (b != null) {
                b.recycle();
            }
            if (scale) {
                if (log.i) {
                    log.d("Screenshare exceed allowed size limit! %dx%d (%dpx) is greater than %dpx", originalWidth, originalHeight, area, MAX_AREA);
                    log.i("Scaling factor of %f will be applied -> %dx%d", scaleFactor, width, height);
                }
                if (callback != null) {
                    callback.onScreenshareProducerSize(originalWidth, originalHeight, width, height);
                }
            } else {
                if (callback != null) {
                    callback.onScreenshareProducerSize(width, height);
                }
            }
            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            b.setHasAlpha(false);
            c.setBitmap(b);
        }

        // The translation is saved outside the scale, so the scroll offset is multiplied by
        // scaleFactor by hand to bring the scrolled WebView content to the bitmap's origin; each
        // save has a matching restore in reverse order below.
        if (webView) {
            c.save();
            c.translate(-v.getScrollX() * (float) scaleFactor, -v.getScrollY() * (float) scaleFactor);
        }
        if (scaleFactor < 1.0) {
            c.save();
            c.scale((float) scaleFactor, (float) scaleFactor);
        }
        v.draw(c);
        if (scaleFactor < 1.0) {
            c.restore();
        }
        if (webView) {
            c.restore();
        }

        // Stored back so the sender thread can tell the current buffer from a replaced one, and so
        // FINISH can recycle it.
        bitmap = b;
        canvas = c;

        // Only the newest frame is kept queued; an older SEND that has not run yet is dropped.
        senderHandler.removeMessages(SenderHandler.SEND);
        if (!isTeardown) {
            // Drops any pending retry so that only one capture is scheduled at a time; the next
            // one comes from the sender after this frame is pushed.
            removeMessages(CAPTURE);
            senderHandler.sendMessage(senderHandler.obtainMessage(SenderHandler.SEND, b));
        }
    }

    private class SenderHandler extends Handler {
        public static final int FINISH = 0, SEND = 1;
        /**
         * Frame period in ms; 200 ms gives 5 fps. setFps sets it to 1000 / fps, so an fps of 0
         * throws ArithmeticException.
         */
        private long timeout = 200L;

        public SenderHandler(Looper looper) {
            super(looper);
        }

        public void setFps(int fps) {
            timeout = 1000L / fps;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Runs on the sender thread after teardown; quitting the thread ends all sender
                // work, and clearing the view reference releases the view.
                case FINISH:
                    if (bitmap != null) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                    if (canvas != null) {
                        canvas = null;
                    }
                    senderHandlerThread.quit();
                    view.clear();
                    break;
                case SEND:
                    if (isTeardown) break;
                    final long startSend = System.currentTimeMillis();
                    final Sink.Screenshare s = sink;
                    final Bitmap b = (Bitmap) msg.obj;
                    // A frame that was recycled before it is sent is dropped here, and this path
                    // schedules no further capture.
                    if (b == null || b.isRecycled()) return;
                    final boolean pushed = s.push(b);
                    if (callback != null) {
                        callback.onScreenshareProducerSend(pushed);
                    }
                    // A buffer that is no longer the shared one is recycled after the push; the
                    // current buffer is kept for reuse.
                    if (b != bitmap) {
                        b.recycle();
                    }
                    if (isTeardown) break;
                    // After a successful push, the wait is shortened by the push time: with a 200
                    // ms period, a 50 ms push gives the next capture in 150 ms, and a push over
                    // 200 ms gives 0. A failed push waits the full period.
                    long nextSend = timeout;
                    if (pushed) {
                        long elapsed = System.currentTimeMillis() - startSend;
                        nextSend = Math.max(0, timeout - elapsed);
                    }
                    // schedule the next capture on the main thread
                    ScreenshareProducerHandler.this.sendEmptyMessageDelayed(CAPTURE, nextSend);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
