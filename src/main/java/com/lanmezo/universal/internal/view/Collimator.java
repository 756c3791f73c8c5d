/*
 * Computes a framing rectangle and draws it over a view, with the area outside it shaded.
 * updateRect fits the largest rectangle of the configured ratio into the view, shrinks it by the
 * safe-area fraction, centres it and rebuilds the four corner marks. draw paints the shaded bands,
 * the edge and the corners, but only while shown and valid. ratio and safeArea are read only
 * inside updateRect, so changing them takes effect on the next updateRect call.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.lanmezo.universal.R;

/**
 * Adds a collimator on the drawing surface. The collimator is just a rectangle showing a region
 * of the screen, with the area around it covered by a background.
 */
class Collimator {

    /**
     * The path of corners only.
     */
    private final Path corners;
    /**
     * Integer bounds produced by roundOut in updateRect; isValid and draw read them.
     */
    private final Rect rect = new Rect();
    private final Paint edgesPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setStyle(Style.STROKE);
        setStrokeCap(Cap.ROUND);
        setStrokeJoin(Join.ROUND);
    }};
    private final Paint cornersPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setStyle(Style.STROKE);
        setStrokeCap(Cap.SQUARE);
        setStrokeJoin(Join.ROUND);
    }};
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setStyle(Style.FILL);
    }};

    /**
     * Width divided by height. At 0, viewWidth / 0 is Infinity, so updateRect takes the
     * full-height branch and builds a zero-width rect, which isValid rejects.
     */
    private float ratio = 0f;
    /**
     * The length of corners.
     */
    private float cornerLength;

    /**
     * Percentage, 0 = no safe area.
     */
    private float safeArea = 0f;

    private boolean show = false;

    Collimator() {
        corners = new Path();
    }

    public void init(@NonNull View view) {
        Context ctx = view.getContext();
        Resources res = ctx.getResources();
        edgesPaint.setStrokeWidth(res.getDimension(R.dimen.universal_collimator_edge_stroke_width));
        edgesPaint.setPathEffect(new CornerPathEffect(res.getDimension(R.dimen.universal_collimator_corner_stroke_width)));
        edgesPaint.setColor(ContextCompat.getColor(ctx, R.color.universal_collimator_edge));

        cornersPaint.setStrokeWidth(res.getDimension(R.dimen.universal_collimator_corner_stroke_width));
        cornersPaint.setPathEffect(new CornerPathEffect(res.getDimension(R.dimen.universal_collimator_corner_stroke_width)));
        cornersPaint.setColor(ContextCompat.getColor(ctx, R.color.universal_collimator_corner));

        cornerLength = res.getDimension(R.dimen.universal_collimator_corner_length);

        backgroundPaint.setColor(ContextCompat.getColor(ctx, R.color.universal_collimator_background));
        // If the view has not been laid out yet, both sizes are 0 and the rect stays empty until
        // updateRect is called again with real sizes.
        updateRect(view.getWidth(), view.getHeight());
    }

    public void show(boolean show) {
        this.show = show;
    }

    public void ratio(float ratio) {
        // A negative ratio is stored as its magnitude.
        this.ratio = Math.abs(ratio);
    }

    public float ratio() {
        return ratio;
    }

    public void safeArea(float safeArea) {
        this.safeArea = Math.abs(safeArea);
    }

    public float safeArea() {
        return safeArea;
    }

    void updateRect(int viewWidth, int viewHeight) {
        RectF rect;
        // Fit the largest rectangle of the given ratio inside the view.
        if (((float) viewWidth / ratio) <= viewHeight) {
            // The view is taller than needed, use the full width
            rect = new RectF(0, 0, viewWidth, ((float) viewWidth / ratio));
        } else {
            // The view is wider than needed, use the full height
            rect = new RectF(0, 0, ((float) viewHeight * ratio), viewHeight);
        }
        // The inset applies to each side, so the rect shrinks by twice safeArea. Example: view
        // 1000x800 at ratio 1.5 gives 1000x666.7; safeArea 0.1 insets 100 and 66.7 per side,
        // leaving 800x533.3.
        rect.inset(rect.width() * safeArea, rect.height() * safeArea);
        // Centring that example gives left 100 and top 133.3, and roundOut then yields 100,133 to
        // 900,667.
        rect.offsetTo((viewWidth - rect.width()) / 2, (viewHeight - rect.height()) / 2);
        rect.roundOut(this.rect);

        // Each corner arm is capped at half the side, so the two arms on one side cannot cross in
        // a small rect.
        int h = Math.min(this.rect.height() / 2, (int) cornerLength);
        int w = Math.min(this.rect.width() / 2, (int) cornerLength);

        // Each corner starts with its own moveTo, so the four L shapes are separate subpaths and
        // no line joins them.
        corners.reset();
        corners.moveTo(this.rect.left, this.rect.top + h);
        corners.lineTo(this.rect.left, this.rect.top);
        corners.lineTo(this.rect.left + w, this.rect.top);

        corners.moveTo(this.rect.right - w, this.rect.top);
        corners.lineTo(this.rect.right, this.rect.top);
        corners.lineTo(this.rect.right, this.rect.top + h);

        corners.moveTo(this.rect.right, this.rect.bottom - h);
        corners.lineTo(this.rect.right, this.rect.bottom);
        corners.lineTo(this.rect.right - w, this.rect.bottom);

        corners.moveTo(this.rect.left + w, this.rect.bottom);
        corners.lineTo(this.rect.left, this.rect.bottom);
        corners.lineTo(this.rect.left, this.rect.bottom - h);
    }

    public boolean isValid() {
        // safeArea has to stay below 1 because an inset of that size leaves an empty or inverted
        // rect.
        return ratio > 0 && (safeArea >= 0 && safeArea < 1)
                && rect.width() > 0 && rect.height() > 0;
    }

    public void draw(@NonNull Canvas canvas) {
        if (show && isValid()) {
            int w = canvas.getWidth();
            int h = canvas.getHeight();
            // The four bands cover everything except the rect plus one extra pixel column at the
            // right and one extra row at the bottom.
            canvas.drawRect(0, 0, w, rect.top, backgroundPaint);
            canvas.drawRect(0, rect.top, rect.left, rect.bottom + 1, backgroundPaint);
            canvas.drawRect(rect.right + 1, rect.top, w, rect.bottom + 1, backgroundPaint);
            canvas.drawRect(0, rect.bottom + 1, w, h, backgroundPaint);
            // The background is drawn first, then the edge, then the corners, so the corner marks
            // sit on top of the edge.
            canvas.drawRect(rect, edgesPaint);
            canvas.drawPath(corners, cornersPaint);
        }
    }
}
