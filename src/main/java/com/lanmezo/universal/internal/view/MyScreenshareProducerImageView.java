package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Trace;

import java.lang.ref.WeakReference;

import net.midanex.sdk.Call;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.Sink;
import net.midanex.sdk.util.Logger;

/**
 * This class is a specialized {@link android.widget.ImageView}
 * in order to draw local and remote drawing on an image.
 **/
@SuppressLint("AppCompatCustomView")
@Keep
public class MyScreenshareProducerImageView extends ImageView
        implements LocalTouchEventListener.OnLocalTouchEventCallback, ScreenshareModule.PointerReceiver,
        ScreenshareProducer {

    private static final Logger log = Logger.SCREENSHARE_PRODUCER;
    // Image view
    private boolean isStarted;
    private Uri pictureUri;
    private String who;
    // Screenshare
    private ScreenshareModule screenshare;
    private Sink.Screenshare sink;
    // Event brokers
    private SenderHandler senderHandler;
    private OffScreenBitmap offScreenBitmap;
    // Listener
    @NonNull
    private LocalTouchEventListener localTouchEventListener;
    // Drawing
    @NonNull
    private Drawing drawing;
    // Debug
    @NonNull
    private final OnScreenDebug debug = new OnScreenDebug();

    public MyScreenshareProducerImageView(Context context) {
        super(context);
        init();
    }

    public MyScreenshareProducerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyScreenshareProducerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // In edit mode the fields stay unset, so the methods that use them are not meant to run in
        // a layout preview.
        if (!isInEditMode()) {
            who = ViewUtils.whoami(this);
            debug.init(this);
            localTouchEventListener = new LocalTouchEventListener(this);
            drawing = new Drawing(getContext());
        }
    }

    public void configure(@NonNull Configuration configuration) {
        drawing.configure(configuration.role());
    }

    /**
     * Enables debug information of this {@link View} producer.
     *
     * @param enabled the flag
     */
    @UiThread
    public void setDebugEnabled(boolean enabled) {
        if (log.d) {
            log.d("setDebugEnabled(%b) %s", enabled, who);
        }
        debug.enable(enabled);
        invalidate();
    }

    /**
     * Whether this {@link View} producer is currently in debug.
     *
     * @return true if debug is turned on, false otherwise
     */
    public boolean isDebugEnabled() {
        return debug.isEnabled();
    }

    @Override
    public void onBind(@NonNull Call call, @NonNull Sink.Screenshare sink) {
        if (log.d) {
            log.d("onBind() %s", who);
        }
        screenshare = call.screenshare();
        screenshare.pointerReceiver(this);
        this.sink = sink;
        debug.bind(call);
    }

    @SuppressLint("WrongThread")
    @Override
    public void onStart() {
        if (log.d) {
            log.d("onStart() %s", who);
        }
        isStarted = true;
        debug.start();
        // A new thread is made on every start, because finish quits the previous one.
        final HandlerThread senderHandlerThread = new HandlerThread("ImageSenderHandlerThread");
        senderHandlerThread.start();
        senderHandler = new SenderHandler(senderHandlerThread.getLooper());
        senderHandler.sendEmptyMessage(SenderHandler.SEND);
        // A picture that was set before the start, or loaded while stopped, is reloaded so that an
        // off-screen bitmap exists while streaming.
        if (pictureUri != null) {
            loadUri(pictureUri, false);
        }
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onStop() {
        if (log.d) {
            log.d("onStop() %s", who);
        }
        isStarted = false;
        debug.stop();
        // Pending SEND messages are dropped first, so FINISH is the last message the thread
        // handles before it quits.
        senderHandler.removeCallbacksAndMessages(null);
        senderHandler.sendEmptyMessage(SenderHandler.FINISH);
        postInvalidate();
    }

    @Override
    public void onUnbind() {
        if (log.d) {
            log.d("onUnbind() %s", who);
        }
        sink = null;
        // The pointer receiver is released before the screenshare field is cleared. This must
        // follow onBind, or the field is null.
        screenshare.releasePointerReceiver();
        screenshare = null;
        debug.unbind();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawing.draw(canvas);
        debug.draw(canvas);
    }

    /**
     * Returns a snapshot of what is drawn on this view.
     * If [{@link #offScreenBitmap}] is available, offscreen is performed.
     *
     * @return transfer bitmap
     */
    @NonNull
    public Bitmap snapshot() {
        Bitmap bitmap;
        // The off-screen path renders at the image's full resolution. The fallback only captures
        // the view at its on-screen size.
        if (offScreenBitmap != null && offScreenBitmap.isReady()) {
            bitmap = offScreenBitmap.snapshot(drawing);
        } else {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            draw(canvas);
        }
        return bitmap;
    }

    /**
     * Measure this view with actual bitmap size
     * @param widthMeasureSpec measure
     * @param heightMeasureSpec measure
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();
            // Scales the drawable's intrinsic size to fit both specs while keeping its aspect
            // ratio. For example, 400x200 in 300x300 gives r=0.75 and a size of 300x150.
            float r = Math.min(
                    MeasureSpec.getSize(widthMeasureSpec) / (float) w,
                    MeasureSpec.getSize(heightMeasureSpec) / (float) h
            );
            setMeasuredDimension(Math.round(w * r), Math.round(h * r));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        drawing.onSizeChanged(w, h);
        debug.updateScreenSize(w, h);
    }

    /**
     * Loads given {@link Uri} in this view locally.
     *
     * @param uri the resource to load
     */
    @AnyThread
    public void loadUri(@NonNull Uri uri, boolean notify) {
        if (notify) {
            DataChannelAction.STARTED_PICTURE.send();
        }
        pictureUri = uri;
        // Posting defers the work to the UI thread, where the view size is known. This lets the
        // method be called from any thread.
        post(new Runnable() {
            @Override
            public void run() {
                debug.updateScreenSize(getWidth(), getHeight());
                loadInitialData();
            }
        });
    }

    /**
     * Requests a {@link Bitmap} with a downsample strategy that initially
     * fits the view and records the source dimension.
     *
     * Initial drawing is available as soon as this is completed.
     */
    private void loadInitialData() {
        // The previous streaming buffer is released before a new picture starts loading.
        if (offScreenBitmap != null) {
            offScreenBitmap.recycle();
        }
        // This object is shared between the downsample strategy, which fills it during decoding,
        // and the listener, which reads it once the bitmap is ready. It stays 0x0 if the decoder
        // never asks for a scale factor.
        final Dimension dimension = new Dimension(0, 0);
        Glide.with(getContext().getApplicationContext())
                .asBitmap()
                .load(pictureUri)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .fitCenter()
                        .downsample(new InitialDownsampleStrategy(dimension))
                )
                .listener(new InitialRequestListener(this, dimension))
                .into(MyScreenshareProducerImageView.this);
    }

    /**
     * Requests a {@link Bitmap} with a downsample strategy based
     * on size returned by a previous call of {@link #loadInitialData()}.
     */
    private void loadRawData(Bitmap resource, Dimension dimension) {
        if (isStarted()) {
            // A value of 0 means the strategy never recorded a source size, so the size of the
            // already decoded bitmap is used instead.
            int width = dimension.width > 0 ? dimension.width : resource.getWidth();
            int height = dimension.height > 0 ? dimension.height : resource.getHeight();
            double ratio = Sink.scalingFactor(width, height, Sink.Screenshare.MAX_RESOLUTION);
            debug.updateSourceSize(width, height);
            // Flooring keeps the target within the limit. For example, a width of 3000 at ratio
            // 0.5 gives 1500, and at ratio 0.3333 it gives 999, not 1000.
            int w = (int) Math.floor(width * ratio);
            int h = (int) Math.floor(height * ratio);
            log.d("DownsampleStrategy resizing from source=[" +
                    width + "x" + height + "] to target=[" + w + "x" + h + "] at ratio=" + ratio);
            Glide.with(getContext().getApplicationContext())
                    .asBitmap()
                    .load(pictureUri)
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .override(Math.max(w, h))
                            .centerInside()
                            .downsample(new RawDownsampleStrategy(w, h))
                    )
                    .listener(new RawRequestListener(this, resource))
                    .submit();
        }
    }

    /**
     * Uses the new image as source of the off screen rendering.
     *
     * @param resource new image
     */
    private void useBitmap(Bitmap resource) {
        // A load that finishes after onStop is dropped, so no buffer is created once FINISH has
        // released the previous one.
        if (isStarted()) {
            if (offScreenBitmap != null) {
                offScreenBitmap.recycle();
            }
            // The image is not copied. Recycling this holder frees only the buffer, while the
            // image bitmap itself belongs to the load that produced it.
            offScreenBitmap = new OffScreenBitmap(resource);
            debug.updateSharedSize(offScreenBitmap.getWidth(), offScreenBitmap.getHeight(), true);
        }
    }

    /**
     * Unloads previously loaded {@link Uri} in this view locally.
     */
    public void unloadUri() {
        pictureUri = null;
        setImageDrawable(null);
        erase();
        DataChannelAction.STOPPED_PICTURE.send();
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return localTouchEventListener.onHover(this, event) ||
                super.onHoverEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return localTouchEventListener.onTouch(this, event) ||
                super.onTouchEvent(event);
    }

    @Override
    public void onLocalPointer(float x, float y, boolean send) {
        postInvalidate();
    }

    @Override
    public void onLocalDraw(float x, float y, boolean send) {
        // Local coordinates arrive as fractions of the view size and are turned into pixels here.
        drawing.performLocalDraw(x * getWidth(), y * getHeight());
        postInvalidate();
    }

    @Override
    public void onLocalDrop(float x, float y) {
        drawing.performLocalDrop(x * getWidth(), y * getHeight());
        // A drop also triggers a long click, so the view's long-click listener sees it.
        performLongClick();
        postInvalidate();
    }

    @Override
    @AnyThread
    public void onPointer(float x, float y, int flag) {
        // Remote coordinates are fractions of the view size. Flag 0 is a pointer, 1 is a draw, 2
        // is a drop, and 15 erases. Any other flag is ignored.
        switch (flag) {
            case Flags.FLAG_POINTER:
                drawing.performRemotePointer(x*getWidth(), y*getHeight());
                postInvalidate();
                break;
            case Flags.FLAG_DRAW:
                drawing.performRemoteDraw(x*getWidth(), y*getHeight());
                postInvalidate();
                break;
            case Flags.FLAG_DROP:
                drawing.performRemoteDrop(x*getWidth(), y*getHeight());
                postInvalidate();
                break;
            case Flags.FLAG_ERASE:
                erase();
                postInvalidate();
                break;
        }
    }

    /**
     * Erases performed local and remote drawings.
     */
    @AnyThread
    public void erase() {
        drawing.erase();
        postInvalidate();
    }

    /**
     * Re-initialize this {@link View} with the given {@link Call.Parameters}.
     *
     * @param parameters the parameters
     */
    public void restore(Call.Parameters parameters) {
        // The picture URI is restored from the call extras without notifying the remote side,
        // because the share was already announced.
        Uri uri = parameters.extras().getParcelable("SCREENSHARE_URI");
        if (uri != null) {
            loadUri(uri, false);
        }
    }

    /**
     * A safe {@link RequestListener} that is used
     * as callback after retrieving initial resource.
     */
    private static class InitialRequestListener implements RequestListener<Bitmap> {

        private final WeakReference<MyScreenshareProducerImageView> ref;
        private final Dimension dimension;

        InitialRequestListener(MyScreenshareProducerImageView view, Dimension dimension) {
            ref = new WeakReference<>(view);
            this.dimension = dimension;
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            log.e("Unable to load Initial resource", e);
            MyScreenshareProducerImageView view = ref.get();
            if (view != null && view.isStarted()) {
                view.unloadUri();
            }
            // Returning false lets Glide go on to deliver the failure or the resource to this view
            // as the target.
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            MyScreenshareProducerImageView view = ref.get();
            if (view != null && view.isStarted()) {
                view.loadRawData(resource, dimension);
            }
            // Returning false here lets Glide also set the bitmap on the view as its drawable.
            return false;
        }
    }

    /**
     * The initial strategy for a first fast display of the file,
     * recording the source dimension on first use.
     */
    private static class InitialDownsampleStrategy extends DownsampleStrategy {

        private final Dimension dimension;

        private InitialDownsampleStrategy(Dimension dimension) {
            this.dimension = dimension;
        }

        @Override
        public float getScaleFactor(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
            // Only the first call records the size, because the dimension starts at 0x0. Later
            // decodes of the same request cannot overwrite the true source size that loadRawData
            // relies on.
            if (dimension.width == 0 && dimension.height == 0) {
                dimension.set(sourceWidth, sourceHeight);
            }
            return FIT_CENTER.getScaleFactor(sourceWidth, sourceHeight, requestedWidth, requestedHeight);
        }

        @Override
        public SampleSizeRounding getSampleSizeRounding(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
            return FIT_CENTER.getSampleSizeRounding(sourceWidth, sourceHeight, requestedWidth, requestedHeight);
        }
    }

    /**
     * A safe {@link RequestListener} that is used
     * as callback after retrieving raw resource.
     */
    private static class RawRequestListener implements RequestListener<Bitmap> {

        private final WeakReference<MyScreenshareProducerImageView> ref;
        private final Bitmap initialResource;

        RawRequestListener(MyScreenshareProducerImageView view, Bitmap initialResource) {
            ref = new WeakReference<>(view);
            this.initialResource = initialResource;
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            log.e("Unable to load Raw resource", e);
            MyScreenshareProducerImageView view = ref.get();
            if (view != null && view.isStarted()) {
                view.useBitmap(initialResource);
            }
            // Returning true stops Glide from notifying a target. The initial bitmap is streamed
            // in place of the failed raw one.
            return true;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            MyScreenshareProducerImageView view = ref.get();
            if (view != null && view.isStarted()) {
                view.useBitmap(resource);
            }
            return true;
        }
    }

    /**
     * The raw strategy which scales the source down to the resolution
     * limit unless it already matches the expected scaled size.
     */
    private static class RawDownsampleStrategy extends DownsampleStrategy {

        private final double scaledWidth;
        private final double scaledHeight;

        RawDownsampleStrategy(double scaledWidth, double scaledHeight) {
            this.scaledWidth = scaledWidth;
            this.scaledHeight = scaledHeight;
        }

        @Override
        public float getScaleFactor(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
            // A scale of 1 is kept only when the source already has the scaled size from
            // loadRawData, in either orientation, so an image already at that size is not
            // resampled again. Otherwise the scale is capped at 1, so this strategy never
            // upscales.
            return Math.max(sourceWidth, sourceHeight) != Math.max(scaledWidth, scaledHeight)
                    || (Math.min(sourceWidth, sourceHeight) != Math.min(scaledWidth, scaledHeight))
                    ? Math.min(1f, (float) Sink.scalingFactor(sourceWidth, sourceHeight, Sink.Screenshare.MAX_RESOLUTION))
                    : 1f;
        }

        @Override
        public SampleSizeRounding getSampleSizeRounding(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
            return CENTER_INSIDE.getSampleSizeRounding(sourceWidth, sourceHeight, requestedWidth, requestedHeight);
        }
    }

    /**
     * A looping {@link Handler} for sending the off screen {@link Bitmap}
     * and releasing the {@link OffScreenBitmap} when finished.
     */
    private class SenderHandler extends Handler {

        static final int FINISH = 0;
        static final int SEND = 1;

        private long timeout = 200;

        SenderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FINISH:
                    finish();
                    break;
                case SEND:
                    send(sink, offScreenBitmap);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        /**
         * Send new {@link #offScreenBitmap}, and register next send
         * if it succeeds before given delay.
         *
         * @param sink   a sink to deliver the off screen rendering
         * @param bitmap a bitmap used as src to render on to send it
         */
        private void send(Sink.Screenshare sink, OffScreenBitmap bitmap) {
            // With no sink or no ready bitmap yet, this keeps polling every timeout period, so
            // streaming starts by itself once both exist.
            if (sink == null || bitmap == null || !bitmap.isReady()) {
                sendEmptyMessageDelayed(SEND, timeout);
            } else {
                long start = System.currentTimeMillis();
                boolean success = bitmap.drawAndPush(drawing, sink);
                // debug
                debug.hit(success);
                if (debug.isEnabled()) {
                    postInvalidate();
                }
                if (isStarted()) {
                    // Full delay when the push failed
                    sendEmptyMessageDelayed(SEND, success
                            ? Math.max(0, timeout - (System.currentTimeMillis() - start))
                            : timeout);
                }
            }
        }

        private void finish() {
            // This runs on the sender thread, after the last send, so the buffer is recycled while
            // no push is using it.
            if (!isStarted() && offScreenBitmap != null) {
                offScreenBitmap.recycle();
                offScreenBitmap = null;
            }
            getLooper().quit();
        }
    }

    /**
     * A holder for the real {@link Bitmap} coming from the data source,
     * and a buffer used to stream at given size along with the initial
     * drawing on it.
     */
    private static class OffScreenBitmap {

        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Rect src;
        private final Rect dst;
        private final Bitmap image;
        private final Canvas canvas;
        private final Bitmap buffer;

        private OffScreenBitmap(Bitmap image) {
            int width = image.getWidth();
            int height = image.getHeight();
            src = new Rect(0, 0, width, height);
            // Images over the pixel limit get a smaller streaming buffer. Smaller images are
            // streamed at their own size, with dst equal to src.
            if (width * height > Sink.Screenshare.MAX_RESOLUTION) {
                double ratio = Sink.scalingFactor(width, height, Sink.Screenshare.MAX_RESOLUTION);
                int w = (int) Math.floor(width * ratio);
                int h = (int) Math.floor(height * ratio);
                dst = new Rect(0, 0, w, h);
            } else {
                dst = new Rect(src);
            }
            this.image = image;
            // The buffer takes the image's config, so each push draws the image without any format
            // conversion.
            buffer = Bitmap.createBitmap(
                    dst.width(), dst.height(),
                    this.image.getConfig());
            canvas = new Canvas(buffer);
            Trace.d("OffScreenBitmap " + src.toShortString() + " -> " + dst.toShortString());
        }

        /**
         * Recycles the {@link #buffer}.
         */
        synchronized void recycle() {
            buffer.recycle();
        }

        /**
         * Returns the support {@link #buffer}'s width
         *
         * @return an integer representing a number of pixels
         */
        public int getWidth() {
            return buffer.getWidth();
        }

        /**
         * Returns the support {@link #buffer}'s height
         *
         * @return an integer representing a number of pixels
         */
        public int getHeight() {
            return buffer.getHeight();
        }

        /**
         * Draws {@link #image} into {@link #buffer}
         * and draws performed operations for remote and local drawings.
         *
         * @return true if push succeeded, false otherwise
         */
        synchronized boolean drawAndPush(Drawing drawing, Sink.Screenshare sink) {
            boolean success = false;
            if (!buffer.isRecycled()) {
                // Clearing first keeps strokes from the previous frame from showing through
                // transparent parts of the image.
                buffer.eraseColor(Color.TRANSPARENT);
                canvas.drawBitmap(image, null, dst, paint);
                drawing.draw(canvas, dst);
                success = sink.push(buffer);
            }
            return success;
        }

        /**
         * Whether this is ready to be sent by the {@link Sink.Screenshare},
         * that is neither {@link #buffer} nor {@link #image} is recycled.
         *
         * @return true if both bitmaps are available, false otherwise.
         */
        boolean isReady() {
            return !buffer.isRecycled()
                    && !image.isRecycled();
        }

        /**
         * Creates a transfer buffer, performs the source drawing,
         * and draws the locals operations.
         *
         * @return the transfer buffer
         */
        public Bitmap snapshot(Drawing drawing) {
            // The snapshot draws on a full-resolution mutable copy, so the streaming buffer and
            // the source image are never altered.
            Bitmap buffer = image.copy(image.getConfig(), true);

            Canvas canvas = new Canvas(buffer);
            drawing.draw(canvas, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()));
            return buffer;
        }
    }

}
