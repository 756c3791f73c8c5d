package com.lanmezo.universal.internal.proposition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pad on which the user signs with a finger. The strokes are kept as points, so the signature
 * survives the re-creation of the view (its id must be set, as for any saved view state).
 */
public class SignatureView extends View {

    public interface SignatureListener {
        void onSignatureClear();

        void onSignatureDraw();
    }

    private static final String STATE_SUPER = "super";
    private static final String STATE_POINTS = "points";

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final List<SignatureListener> listeners = new ArrayList<>();
    /**
     * x,y pairs; a NaN pair starts a new stroke.
     */
    private float[] points = new float[256];
    private int size;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()));
    }

    public void addListener(@NonNull SignatureListener listener) {
        listeners.add(listener);
    }

    public void setColor(@ColorInt int color) {
        paint.setColor(color);
        invalidate();
    }

    public boolean hasSignature() {
        return size > 0;
    }

    public void clear() {
        size = 0;
        path.reset();
        invalidate();
        for (SignatureListener listener : listeners) {
            listener.onSignatureClear();
        }
    }

    /**
     * @return a new bitmap of the view's size with the signature on a transparent background; the
     * caller owns (and may recycle) it
     */
    @NonNull
    public Bitmap getBitmap() {
        final Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawPath(path, paint);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                add(Float.NaN, Float.NaN);
                add(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0, n = event.getHistorySize(); i < n; i++) {
                    add(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                add(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                add(event.getX(), event.getY());
                for (SignatureListener listener : listeners) {
                    listener.onSignatureDraw();
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private void add(float x, float y) {
        if (size + 2 > points.length) {
            points = Arrays.copyOf(points, points.length * 2);
        }
        points[size++] = x;
        points[size++] = y;
        appendToPath(size - 2);
    }

    private void appendToPath(int index) {
        final float x = points[index];
        final float y = points[index + 1];
        if (!Float.isNaN(x)) {
            if (Float.isNaN(points[index - 2])) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle state = new Bundle();
        state.putParcelable(STATE_SUPER, super.onSaveInstanceState());
        state.putFloatArray(STATE_POINTS, Arrays.copyOf(points, size));
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        final Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER));
        final float[] saved = bundle.getFloatArray(STATE_POINTS);
        path.reset();
        size = 0;
        if (saved != null) {
            points = Arrays.copyOf(saved, Math.max(saved.length, 256));
            size = saved.length;
            for (int i = 0; i < size; i += 2) {
                appendToPath(i);
            }
        }
        invalidate();
    }
}
