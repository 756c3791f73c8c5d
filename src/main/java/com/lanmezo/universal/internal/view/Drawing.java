package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.CheckResult;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Pair;

import com.lanmezo.universal.R;
import com.lanmezo.universal.model.Input;

import java.util.ArrayList;

/**
 * Holds the local and remote annotations, which are strokes, drops and pointers. Coordinates are
 * in px of the view size last given to onSizeChanged, and are rescaled when drawn against a video
 * rectangle.
 */
public class Drawing {
    /**
     * The drop will be drawn with a width size equals to {@link #DROP_SIZE_PERCENTAGE} times the width of the view it is drawn in.
     */
    private static final float DROP_SIZE_PERCENTAGE = .14f;

    private final float pointerRadius;

    @NonNull
    private final Pair<Paint, Paint> guestPaint;
    @NonNull
    private final Pair<Paint, Paint> agentPaint;

    /**
     * This is swapped with remotePaint by configure. A host draws locally in the agent colour, and
     * every other role uses the guest colour.
     */
    @NonNull
    private Pair<Paint, Paint> localPaint;
    @NonNull
    private Pair<Paint, Paint> remotePaint;

    /**
     * Those drawable objects will be drawn when onDraw is called. They were drawn previously at a (possibly) different size.
     */
    @NonNull private final ArrayList<DrawableObject> drawableObjects = new ArrayList<>(100);

    /**
     * The size in px of a drop. Recalculated when size changes.
     */
    private float dropWidth;
    /**
     * The view's width. Updated when size changes.
     */
    private int viewWidth;
    /**
     * The view's height. Updated when size changes.
     */
    private int viewHeight;

    /**
     * These are non-null only while a stroke or pointer is in progress. A negative coordinate ends
     * it and resets the field to null.
     */
    @Nullable
    private DrawablePath currentLocalPath;
    @Nullable
    private DrawablePath currentRemotePath;
    @Nullable
    private DrawablePointer currentLocalPointer;
    @Nullable
    private DrawablePointer currentRemotePointer;

    public Drawing(@NonNull Context ctx) {
        guestPaint = createPaint(ctx, R.color.universal_colorLocalDrawing);
        agentPaint = createPaint(ctx, R.color.universal_colorRemoteDrawing);

        localPaint = guestPaint;
        remotePaint = agentPaint;

        Resources res = ctx.getResources();
        pointerRadius = res.getDimension(R.dimen.universal_drawing_pointer_radius);
    }

    public void configure(Input.Role role) {
        if (role == Input.Role.HOST) {
            setAgentMode();
        } else {
            setGuestMode();
        }
    }

    private void setAgentMode() {
        localPaint = agentPaint;
        remotePaint = guestPaint;
    }

    private void setGuestMode() {
        localPaint = guestPaint;
        remotePaint = agentPaint;
    }

    /**
     * Creates a paint and its white outline paint.
     */
    private static Pair<Paint, Paint> createPaint(@NonNull Context ctx, @ColorRes int color) {
        Resources res = ctx.getResources();
        // Index first is the coloured stroke and index second is the white outline. The outline is
        // wider by outlineWidth and is drawn before the stroke, so it shows as a white border.
        int strokeColor = ContextCompat.getColor(ctx, color);
        float strokeWidth = res.getDimension(R.dimen.universal_drawing_path_stroke_width);
        float outlineWidth = res.getDimension(R.dimen.universal_drawing_path_outline_width);
        float radius = res.getDimension(R.dimen.universal_drawing_path_radius_effect);
        final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setPathEffect(new CornerPathEffect(radius));
        final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(strokeWidth + outlineWidth);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);
        outlinePaint.setPathEffect(new CornerPathEffect(radius));
        return Pair.create(strokePaint, outlinePaint);
    }

    public void erase() {
        drawableObjects.clear();
    }

    /**
     * All pointers will be removed. Current drawing stroke is not affected.
     */
    public void removePointers() {
        currentRemotePointer = null;
        currentLocalPointer = null;
    }

    /**
     * Pointers are drawn after all stored objects, so they always appear on top. Pointers are not
     * kept in drawableObjects.
     */
    public void draw(@NonNull Canvas canvas) {
        for (int i = 0; i < drawableObjects.size(); i++) {
            drawableObjects.get(i).draw(canvas);
        }
        if (currentLocalPointer != null) {
            currentLocalPointer.draw(canvas);
        }
        if (currentRemotePointer != null) {
            currentRemotePointer.draw(canvas);
        }
    }

    public void draw(@NonNull Canvas canvas, @NonNull RectF videoRect) {
        for (int i = 0; i < drawableObjects.size(); i++) {
            drawableObjects.get(i).draw(canvas, videoRect);
        }
        if (currentLocalPointer != null) {
            currentLocalPointer.draw(canvas, videoRect);
        }
        if (currentRemotePointer != null) {
            currentRemotePointer.draw(canvas, videoRect);
        }
    }

    public void draw(@NonNull Canvas canvas, @NonNull Rect videoRect) {
        for (int i = 0; i < drawableObjects.size(); i++) {
            drawableObjects.get(i).draw(canvas, videoRect);
        }
        if (currentLocalPointer != null) {
            currentLocalPointer.draw(canvas, videoRect);
        }
        if (currentRemotePointer != null) {
            currentRemotePointer.draw(canvas, videoRect);
        }
    }

    public boolean isLocalActive() {
        return currentLocalPointer != null || currentLocalPath != null;
    }

    /**
     * Feeds the (-1, -1) end marker to both the pointer and the path. This ends any local stroke
     * and clears the local pointer.
     */
    public void performLocalCancel() {
        currentLocalPointer = performPointer(-1, -1, currentLocalPointer, localPaint);
        currentLocalPath = performDraw(-1, -1, currentLocalPath, localPaint);
    }

    public void performLocalPointer(float x, float y) {
        currentLocalPointer = performPointer(x, y, currentLocalPointer, localPaint);
    }

    public void performRemotePointer(float x, float y) {
        currentRemotePointer = performPointer(x, y, currentRemotePointer, remotePaint);
    }

    /**
     * Performs drawing a pointer.
     *
     * @param x       The x component of the pointer, in px.
     * @param y       The y component of the pointer, in px.
     * @param current The pointer to use to draw. If it's null, a new pointer will be created.
     * @param paint   The paint to use when drawing.
     * @return The pointer to use in subsequent calls. Returns null when the pointer was cancelled.
     */
    @CheckResult
    private DrawablePointer performPointer(float x, float y, DrawablePointer current, Pair<Paint, Paint> paint) {
        DrawablePointer next = null;
        // A negative x or y is the end marker and returns null. A pointer is therefore discarded,
        // not kept.
        if (x < 0 || y < 0) {
            // Test for pointer up
        } else {
            if (current == null) {
                next = new DrawablePointer(x, y, pointerRadius, viewWidth, viewHeight, paint);
            } else {
                current.set(x, y);
                next = current;
            }
        }
        return next;
    }

    public void performLocalDraw(float x, float y) {
        // Starting or continuing a stroke hides that side's pointer.
        currentLocalPointer = null;
        currentLocalPath = performDraw(x, y, currentLocalPath, localPaint);
    }

    public void performRemoteDraw(float x, float y) {
        currentRemotePointer = null;
        currentRemotePath = performDraw(x, y, currentRemotePath, remotePaint);
    }

    /**
     * Performs drawing a stroke.
     *
     * @param x       The x component of the point to draw at, in px.
     * @param y       The y component of the point to draw at, in px.
     * @param current The current path to build upon. If it's null, a new path will be started.
     * @param paint   The paint to use when drawing.
     * @return The path to use in subsequent calls. Returns null when the finger is up.
     */
    @CheckResult
    public DrawablePath performDraw(float x, float y, @Nullable DrawablePath current, Pair<Paint, Paint> paint) {
        DrawablePath next = null;
        // A negative x or y ends the stroke. The path stays in drawableObjects, but the next
        // positive point starts a new path.
        if (x < 0 || y < 0) {
            // Test for pointer up, finalize the current path if any
            if (current != null) {
                current.stop();
            }
        } else {
            if (current == null) {
                current = new DrawablePath(paint, viewWidth);
                current.start(x, y);
                // The path is added to the list as soon as it starts, so later lineTo calls show
                // on the next draw without being added again.
                drawableObjects.add(current);
            } else {
                current.lineTo(x, y);
            }
            next = current;
        }
        return next;
    }

    public void performLocalDrop(float x, float y) {
        if (x < 0 || y < 0) {
            // Tests for pointer up. "not applicable"
        } else {
            // Drops carry no state between calls, so the end marker is simply ignored.
            drawableObjects.add(new DrawableDrop(x, y, viewWidth, dropWidth, localPaint));
        }
    }

    public void performRemoteDrop(float x, float y) {
        if (x < 0 || y < 0) {
            // Test for pointer up. "not applicable"
        } else {
            drawableObjects.add(new DrawableDrop(x, y, viewWidth, dropWidth, remotePaint));
        }
    }

    /**
     * Erases the drawing and updates the view's dimensions.
     *
     * @param w The new width of the view.
     * @param h The new height of the view.
     */
    public void onSizeChanged(int w, int h) {
        // Stored objects and pointers are dropped because their coordinates belong to the old
        // size. An in-progress path reference survives, but it is no longer in the list.
        erase();
        // For example, a 1000px-wide view gives 140px drops.
        dropWidth = DROP_SIZE_PERCENTAGE * w;
        viewWidth = w;
        viewHeight = h;
        removePointers();
    }

    /**
     * A drawable object that can be draw on a canvas.
     */
    interface DrawableObject {
        /**
         * Draws the object to the given canvas.
         *
         * @param canvas The canvas to draw on.
         */
        void draw(@NonNull Canvas canvas);

        /**
         * Draws the object on the given canvas based on its position & size relative to the given videoRect.
         *
         * @param canvas        The canvas to draw on.
         * @param videoRectFRef The rectangle the remote video is drawn in.
         */
        void draw(@NonNull Canvas canvas, @NonNull RectF videoRectFRef);

        /**
         * Draws the object on the given canvas based on its position & size relative to the given videoRect.
         *
         * @param canvas        The canvas to draw on.
         * @param videoRectFRef The rectangle the remote video is drawn in.
         */
        void draw(@NonNull Canvas canvas, @NonNull Rect videoRectFRef);
    }

    /**
     * Just an oval to draw.
     */
    private static class DrawableDrop implements DrawableObject {
        /**
         * The drawing rectangle to draw on.
         */
        private final RectF rect;
        private final RectF resizingRect = new RectF();
        /**
         * The paint used to draw the drop.
         */
        private final Pair<Paint, Paint> paint;
        /**
         * The x component of center in the drawing view.
         */
        private float x;
        /**
         * The y component of center in the drawing view.
         */
        private float y;
        /**
         * The width in px of the view it is drawn in.
         */
        private final int width;

        /**
         * Creates a drop to be put on the view.
         *
         * @param x         The x component of center.
         * @param y         The y component of center.
         * @param viewWidth The width of the view in px.
         * @param dropWidth The width of the drop to draw.
         * @param paint     The paint to use.
         */

        private DrawableDrop(float x, float y, int viewWidth, float dropWidth, Pair<Paint, Paint> paint) {
            this.paint = paint;
            this.x = x;
            this.y = y;
            this.width = viewWidth;
            float halfW = dropWidth / 2;
            // Drops are half as tall as they are wide. A 140px drop measures 140x70.
            float halfH = halfW / 2;
            this.rect = new RectF(x - halfW, y - halfH, x + halfW, y + halfH);
        }

        @Override
        public synchronized void draw(@NonNull Canvas canvas) {
            canvas.drawOval(rect, paint.second);
            canvas.drawOval(rect, paint.first);
        }

        @Override
        public synchronized void draw(@NonNull Canvas canvas, @NonNull RectF videoRectFRef) {
            canvas.save();
            canvas.translate(videoRectFRef.left, videoRectFRef.top);
            drawInternal(canvas, videoRectFRef.width());
            canvas.restore();
        }

        @Override
        public synchronized void draw(@NonNull Canvas canvas, @NonNull Rect videoRectRef) {
            canvas.save();
            canvas.translate(videoRectRef.left, videoRectRef.top);
            drawInternal(canvas, videoRectRef.width());
            canvas.restore();
        }

        private synchronized void drawInternal(@NonNull Canvas canvas, float referenceWidth) {
            // Create a drop sized relatively to the parent container.
            float dropWidth = DROP_SIZE_PERCENTAGE * referenceWidth;
            float halfW = dropWidth / 2;
            float halfH = halfW / 2;
            // The scale factor maps view px to reference px. A width of 0 gives a ratio of 1,
            // which avoids division by zero. Only width is used, so height scales by the same
            // factor.
            float ratio = referenceWidth / (width == 0 ? referenceWidth : width);
            float cx = ratio * x;
            float cy = ratio * y;
            // Reuse the rect, performance matters because we have a lot of objects.
            resizingRect.set(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
            canvas.drawOval(resizingRect, paint.second);
            canvas.drawOval(resizingRect, paint.first);
        }
    }

    /**
     * A path that can be drawn. It is a stroke from one finger down to one finger up.
     */
    private static class DrawablePath extends Path implements DrawableObject {
        /**
         * The paint to use when drawing.
         */
        private final Pair<Paint, Paint> paint;

        /**
         * This matrix and path are scratch objects reused on every scaled draw. The synchronized
         * methods keep concurrent draws from sharing them mid-use.
         */
        private final Matrix matrix = new Matrix();

        private final Path path = new Path();

        /**
         * The width in px of the view it is drawn in.
         */
        private final int width;

        /**
         * These hold the last point passed to moveTo or lineTo, which stop() reapplies as the path
         * end.
         */
        private float x;
        private float y;

        DrawablePath(Pair<Paint, Paint> paint, int viewWidth) {
            this.paint = paint;
            this.width = viewWidth;
        }

        @Override
        public void moveTo(float x, float y) {
            super.moveTo(x, y);
            this.x = x;
            this.y = y;
        }

        @Override
        public void lineTo(float x, float y) {
            super.lineTo(x, y);
            this.x = x;
            this.y = y;
        }

        /**
         * Starts the path at (x, y).
         *
         * @param x The x component to start at.
         * @param y The y component to start at.
         */
        public void start(float x, float y) {
            moveTo(x, y);
        }

        /**
         * Fixes the end of the path by setting its last point to the last known coordinates.
         */
        public void stop() {
            setLastPoint(x, y);
        }

        @Override
        public synchronized void draw(@NonNull Canvas canvas) {
            canvas.drawPath(this, paint.second);
            canvas.drawPath(this, paint.first);
        }

        @Override
        public synchronized void draw(@NonNull Canvas canvas, @NonNull RectF videoRectFRef) {
            canvas.save();
            canvas.translate(videoRectFRef.left, videoRectFRef.top);
            drawInternal(canvas, videoRectFRef.width());
            canvas.restore();
        }

        @Override
        public synchronized void draw(@NonNull Canvas canvas, @NonNull Rect videoRectRef) {
            canvas.save();
            canvas.translate(videoRectRef.left, videoRectRef.top);
            drawInternal(canvas, videoRectRef.width());
            canvas.restore();
        }

        private synchronized void drawInternal(@NonNull Canvas canvas, float referenceWidth) {
            matrix.reset();
            path.reset();
            float ratio = referenceWidth / (width == 0 ? referenceWidth : width);
            // Uniform scaling about the origin. For example, a stroke drawn on a 1000px view and
            // shown in a 500px rectangle is halved, with no translation.
            matrix.postScale(ratio, ratio);
            this.transform(matrix, path);
            canvas.drawPath(path, paint.second);
            canvas.drawPath(path, paint.first);
        }
    }

    /**
     * A pointer object that can be drawn. Changes position.
     */
    private static class DrawablePointer implements DrawableObject {
        /**
         * The radius of the pointer.
         */
        private float radius;
        /**
         * The center of the pointer.
         */
        private float x;
        private float y;
        /**
         * The paint to use when drawing.
         */
        private final Pair<Paint, Paint> paint;
        /**
         * The width in px of the view it is drawn in.
         */
        private final int width;

        /**
         * The height in px of the view it is drawn in.
         */
        private final int height;

        /**
         * The fill's alpha, out of 255.
         */
        private static final int FILL_OPACITY = 51;

        /**
         * The paint used to fill the circle with color. It is the same color as the paint parameter.
         */
        private final Paint fill;

        /**
         * Creates a pointer to be put on the view.
         *
         * @param x         The x component of the center.
         * @param y         The y component of the center.
         * @param radius    The radius in px of the circle to draw.
         * @param viewWidth The width of the view it is drawn in.
         * @param viewHeight The height of the view it is drawn in.
         * @param paint     The paint to use when drawing.
         */
        private DrawablePointer(float x, float y, float radius, int viewWidth, int viewHeight, Pair<Paint, Paint> paint) {
            this.x = x;
            this.y = y;
            this.radius = radius;
            this.width = viewWidth;
            this.height = viewHeight;
            this.paint = paint;
            fill = new Paint(paint.first) {{
                setStyle(Style.FILL);
                setAlpha(FILL_OPACITY);
            }};
        }

        /**
         * Changes the center of the circle.
         *
         * @param x The x component of the center.
         * @param y The y component of the center.
         */
        public void set(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public synchronized void draw(@NonNull Canvas canvas) {
            drawInternal(canvas, x, y);
        }

        @Override
        public synchronized void draw(@NonNull Canvas canvas, @NonNull RectF videoRectFRef) {
            draw(canvas, videoRectFRef.width(), videoRectFRef.height(), videoRectFRef.left, videoRectFRef.top);
        }

        @Override
        public synchronized void draw(@NonNull Canvas canvas, @NonNull Rect videoRectRef) {
            draw(canvas, videoRectRef.width(), videoRectRef.height(), videoRectRef.left, videoRectRef.top);
        }

        private void draw(@NonNull Canvas canvas, float width, float height, float videoRectLeft, float videoRectTop) {
            // Position is normalised per axis and then placed inside the rectangle with its
            // left/top offset, as paths and drops are. A stored size of 0 makes the ratio x
            // divided by the rectangle size.
            float ratioWidth = x / (this.width == 0 ? width : this.width);
            float ratioHeight = y / (this.height == 0 ? height : this.height);
            float cx = ratioWidth * width + videoRectLeft;
            float cy = ratioHeight * height + videoRectTop;
            drawInternal(canvas, cx, cy);
        }

        private synchronized void drawInternal(@NonNull Canvas canvas, float cx, float cy) {
            // Translate the central point, this avoids recreating several circles.
            canvas.save();
            canvas.translate(cx, cy);
            canvas.drawCircle(0, 0, radius, paint.second);
            canvas.drawCircle(0, 0, radius, fill);
            // The ring is inset by 1px so the coloured edge sits inside the white outline circle
            // of the same radius.
            canvas.drawCircle(0, 0, radius - 1, paint.first);
            canvas.restore();
        }
    }
}
