/*
 * An Android view that acts as a video consumer for one call participant. It draws the
 * participant's latest frame fitted into its bounds, or a dimmed rounded box with a camera-off
 * icon when there is no video, and overlays a name label and optional debug info. The call order
 * is onBind, then onStart, then onFrame for each frame, then onStop and onUnbind, which clear the
 * bitmap. These callbacks change fields and then post visibility, layout or redraw work to the
 * view rather than doing it directly. Height comes from the parent, and width follows the current
 * frame's aspect ratio.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.lanmezo.universal.R;

import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import net.midanex.sdk.Participant;
import net.midanex.sdk.VideoConsumer;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ScaleType;

/**
 * Keeps the class from being removed or renamed by code shrinking.
 */
@Keep
public class MyVideoConsumerThumbnailView extends android.view.View implements VideoConsumer {

    private final static Logger log = Logger.VIDEO_CONSUMER;

    private Call call;
    private Participant participant;
    /**
     * Set by onStart and cleared by onStop; frames arriving while false are dropped, and
     * drawBitmap refuses to draw.
     */
    private boolean isStarted;

    /**
     * The most recent frame's bitmap, held by reference from the Frame; null before the first
     * frame and after onStop or onUnbind.
     */
    private Bitmap bitmap;

    private String who;

    private Drawable emptyDrawable;

    /**
     * Corner radius shared by the label background and the no-video box.
     */
    private float labelRadius;
    private float labelExtraPadding;
    @NonNull
    private final LabelWrapper labelWrapper = new LabelWrapper();

    @NonNull
    private final RectF bitmapRect = new RectF();

    @NonNull
    private final Paint bitmapPaint = new Paint();

    @NonNull
    private final OnScreenDebug debug = new OnScreenDebug();

    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setColor(0x44000000);
    }};

    @NonNull
    private final RectF emptyDrawableBounds = new RectF();

    @NonNull
    private final TextPaint labelTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setColor(0xffffffff);
        setTextAlign(Paint.Align.CENTER);
        setLinearText(true);
    }};

    @NonNull
    private final Paint labelBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setColor(0xCC000000);
    }};

    public MyVideoConsumerThumbnailView(Context context) {
        super(context);
        init();
    }

    public MyVideoConsumerThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyVideoConsumerThumbnailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // In the layout editor preview, resource loading and the whoami lookup are skipped.
        if (this.isInEditMode()) {
            return;
        }
        this.who = ViewUtils.whoami(this);
        this.debug.init(this);
        this.emptyDrawable = ContextCompat.getDrawable(getContext(), R.drawable.universal_ic_videocam_off_36dp);
        this.labelTextPaint.setTextSize(getResources().getDimension(R.dimen.universal_thumbnail_label_text_size));
        this.labelExtraPadding = getResources().getDimension(R.dimen.universal_thumbnail_label_text_padding);
        this.labelRadius = getResources().getDimension(R.dimen.universal_thumbnail_label_radius);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width;
        final int height;
        if (this.bitmap == null) {
            // With no frame yet, the view is a square of the available height; for example, a
            // height spec of 120 gives 120x120. The width spec is ignored in both branches.
            width = MeasureSpec.getSize(heightMeasureSpec);
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            // Keep the frame's aspect ratio, scaled to the available height
            final int bitmapWidth = this.bitmap.getWidth();
            final int bitmapHeight = this.bitmap.getHeight();
            // For example, a 640x480 frame with a height spec of 240 gives scale 0.5 and a
            // measured size of 320x240.
            final float scale = MeasureSpec.getSize(heightMeasureSpec) / (float) bitmapHeight;
            width = Math.round(bitmapWidth * scale);
            height = Math.round(bitmapHeight * scale);
        }
        if (log.d) {
            log.d("onMeasure -> %dx%d", width, height);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Icon bounds, bitmap rect and label position all depend on the view size, so they are
        // recomputed on every layout pass.
        updateScaling();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        log.d("onSizeChanged(%d, %d, %d, %d)", w, h, oldw, oldh);
        updateScaling();
        invalidate();
    }

    //region Configuration

    @UiThread
    public void setDebugEnabled(boolean enabled) {
        log.d("setDebugEnabled(%b) %s", enabled, who);
        this.debug.enable(enabled);
        invalidate();
    }

    public boolean isDebugEnabled() {
        return this.debug.isEnabled();
    }

    @UiThread
    public void setFilterBitmap(boolean enabled) {
        log.d("setFilterBitmap(%b) %s", enabled, who);
        this.bitmapPaint.setFilterBitmap(enabled);
        invalidate();
    }

    public boolean isFilterBitmap() {
        return this.bitmapPaint.isFilterBitmap();
    }
    //endregion

    //region VideoConsumer
    @Override
    @SuppressLint("WrongThread")
    public void onBind(@NonNull Call call, @NonNull Participant participant) {
        log.d("onBind(%d) %s", participant.id(), who);
        this.call = call;
        this.participant = participant;
        // The debug overlay and the label each keep their own reference to the participant.
        this.debug.bind(call, participant);
        this.labelWrapper.onBind(participant);
        postVisibilityLayoutInvalidate();
    }

    @Override
    @Nullable
    public Participant participant() {
        return this.participant;
    }

    @Override
    @SuppressLint("WrongThread")
    public void onStart() {
        log.d("onStart() %s", who);
        this.isStarted = true;
        this.debug.start();
        postVisibilityLayoutInvalidate();
    }

    @Override
    public boolean isStarted() {
        return this.isStarted;
    }

    @Override
    @SuppressLint("WrongThread")
    public void onStop() {
        log.d("onStop() %s", who);
        this.isStarted = false;
        // Dropping the bitmap means the first frame after a restart counts as a size change and
        // triggers a new layout.
        this.bitmap = null;
        this.bitmapRect.setEmpty();
        this.debug.stop();
        postVisibilityLayoutInvalidate();
    }

    @Override
    @SuppressLint("WrongThread")
    public void onUnbind() {
        log.d("onUnbind() %s", who);
        this.call = null;
        this.participant = null;
        this.bitmap = null;
        this.bitmapRect.setEmpty();
        this.debug.unbind();
        this.labelWrapper.onUnbind();
        postVisibilityLayoutInvalidate();
    }

    /**
     * Unbound views become GONE so they take no space, and requestLayout is needed because the
     * measured width depends on the bitmap.
     */
    private final Runnable visibilityLayoutInvalidate = new Runnable() {
        @Override
        public void run() {
            setVisibility(participant != null ? View.VISIBLE : View.GONE);
            requestLayout();
            invalidate();
        }
    };

    private void postVisibilityLayoutInvalidate() {
        // The same Runnable instance is posted each time, so all state changes share one UI-side
        // update path.
        post(visibilityLayoutInvalidate);
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    @Override
    @SuppressLint("WrongThread")
    public void onFrame(@NonNull Frame frame) {
        // Frames that arrive outside onStart..onStop are dropped before they touch any state.
        if (!isStarted) {
            return;
        }
        this.debug.hit();
        final Bitmap oldBitmap = this.bitmap;
        final Bitmap newBitmap = frame.bitmap;
        final int newBitmapWidth = newBitmap.getWidth();
        final int newBitmapHeight = newBitmap.getHeight();
        this.bitmap = newBitmap;
        // A size change needs a new layout pass; otherwise a redraw is enough
        if (oldBitmap == null || oldBitmap.getWidth() != newBitmapWidth || oldBitmap.getHeight() != newBitmapHeight) {
            // A new frame size also changes the size shown by the debug overlay.
            this.debug.updateSharedSize(newBitmapWidth, newBitmapHeight, false);
            postVisibilityLayoutInvalidate();
        } else {
            postInvalidate();
        }
    }

    private void updateScaling() {
        final int width = getWidth();
        final int height = getHeight();
        // Centres the icon at its intrinsic size; for example, a 48px icon in a 200x120 view gets
        // bounds 76,36,124,84.
        int hw = (int) (emptyDrawable.getIntrinsicWidth() / 2f);
        int hh = (int) (emptyDrawable.getIntrinsicHeight() / 2f);
        int cx = (int) (width / 2f);
        int cy = (int) (height / 2f);
        this.emptyDrawable.setBounds(cx - hw, cy - hh, cx + hw, cy + hh);
        this.emptyDrawableBounds.set(0, 0, width, height);
        this.debug.updateScreenSize(width, height);
        final Bitmap bitmap = this.bitmap;
        if (bitmap != null) {
            // Fills bitmapRect with the FIT placement of the frame inside the current view size;
            // onDraw draws the bitmap into this rect.
            ViewUtils.applyScalingTo(ScaleType.FIT,
                    this.bitmapRect,
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    getWidth(),
                    getHeight());
        } else {
            this.bitmapRect.setEmpty();
        }
        // The label is ellipsized against the view width, so it must be rebuilt whenever the size
        // changes.
        this.labelWrapper.refresh();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw order matters: video or placeholder first, then the label, then debug info on top.
        if (!drawBitmap(canvas)) {
            drawNoVideo(canvas);
        }
        this.labelWrapper.draw(canvas);
        this.debug.draw(canvas);
    }

    private boolean drawBitmap(Canvas canvas) {
        final Participant participant = this.participant;
        final Bitmap bitmap = this.bitmap;
        // Every condition must hold; a participant that stops sending video shows the placeholder
        // even while a stale bitmap is still held, and recycled bitmaps are skipped because Canvas
        // throws on them.
        final boolean enoughCheck = isStarted && (participant != null) && participant.isSendingVideo() && (bitmap != null) && !bitmap.isRecycled();
        if (enoughCheck) {
            canvas.drawBitmap(bitmap,
                    null,
                    bitmapRect,
                    this.bitmapPaint);
            return true;
        }
        return false;
    }

    private void drawNoVideo(Canvas canvas) {
        // The translucent box covers the whole view, with the icon centred over it.
        canvas.drawRoundRect(emptyDrawableBounds, labelRadius, labelRadius, this.emptyPaint);
        this.emptyDrawable.draw(canvas);
    }

    /**
     * Holds the ellipsized name and its background rect, recomputed by refresh whenever the
     * participant or the view size changes.
     */
    private final class LabelWrapper {
        private final RectF rect;
        private Participant participant;
        private CharSequence label;

        private LabelWrapper() {
            this.rect = new RectF();
        }

        /**
         * A participant with an empty display name leaves label null, so no label is drawn.
         */
        private boolean isReady() {
            return this.participant != null && this.label != null;
        }

        public void onBind(Participant participant) {
            this.participant = participant;
            refresh();
        }

        private void refresh() {
            final Participant participant = this.participant;
            if (participant == null) {
                this.label = null;
            } else {
                final String name = participant.displayName();
                if (TextUtils.isEmpty(name)) {
                    this.label = null;
                } else {
                    // Text is truncated at the end to fit the view width minus padding on both
                    // sides; for example, width 200 and padding 8 leave 184px.
                    this.label = TextUtils.ellipsize(name, labelTextPaint, getWidth() - labelExtraPadding * 2, TextUtils.TruncateAt.END);
                    final float labelTextWidth = labelTextPaint.measureText(label, 0, label.length());
                    final float labelTextHeight = labelTextPaint.descent() - labelTextPaint.ascent();
                    // Background is the text width plus padding on each side, and the text height
                    // plus one padding. It is then centred horizontally and pinned to the bottom
                    // edge; for example, 100px of text with padding 8 in a 200px view gives a
                    // 116px rect starting at x=42.
                    this.rect.set(0, 0, labelTextWidth + labelExtraPadding * 2f, labelTextHeight + labelExtraPadding);
                    this.rect.offset((getWidth() - this.rect.width()) / 2f, getHeight() - this.rect.height());
                }
            }
        }

        private void draw(Canvas canvas) {
            if (isReady()) {
                canvas.drawRoundRect(rect, labelRadius, labelRadius, labelBackgroundPaint);
                canvas.drawText(label,
                        0,
                        label.length(),
                        getWidth() / 2f,
                        getHeight() - labelTextPaint.descent() - labelExtraPadding / 2f,
                        labelTextPaint);
            }
        }

        /**
         * Clearing both fields makes isReady false, so nothing is drawn until the next bind.
         */
        public void onUnbind() {
            this.participant = null;
            this.label = null;
        }
    }
    //endregion
}
