package net.midanex.sdk.util;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import net.midanex.sdk.VideoModule;

/**
 * Utility methods for measuring views, scaling content and debugging view state
 */
public class ViewUtils {
    /**
     * Generic class used to provide {width, height} to the callers of
     * {@link ViewUtils#getMeasuredDimension(int, int, float, float)}
     */
    public static class Dimension {
        public int width;
        public int height;

        public Dimension() {}
        public Dimension(int width, int height) {
            this.width = width;
            this.height = height;
        }
        public void set(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }


    /**
     * Helper method to compute the measured size of a View whose content has the given size,
     * keeping the content's aspect ratio where a dimension is not exactly specified
     * @param wms The width measure spec
     * @param hms The height measure spec
     * @param width The content width
     * @param height The content height
     * @return {measuredWidth, measuredHeight}
     */
    @NonNull
    public static Dimension getMeasuredDimension(final int wms, final int hms, float width, float height) {
        final int wms_mode = View.MeasureSpec.getMode(wms);
        final int wms_size = View.MeasureSpec.getSize(wms);
        final int hms_mode = View.MeasureSpec.getMode(hms);
        final int hms_size = View.MeasureSpec.getSize(hms);

        Dimension d;

        // When both modes are EXACTLY, the content size is ignored and the view may distort the
        // aspect ratio.
        if (wms_mode == MeasureSpec.EXACTLY && hms_mode == MeasureSpec.EXACTLY) {
            d = new Dimension(wms_size, hms_size);
        }
        else if (wms_mode == MeasureSpec.EXACTLY) {
            // only width strictly defined
            int mh = Math.round (wms_size * height/width);
            if (hms_mode == MeasureSpec.AT_MOST) {
                mh = Math.min(hms_size, mh);
            }
            d = new Dimension(wms_size, mh);
        }
        else if (hms_mode == MeasureSpec.EXACTLY) {
            // only height constrained
            int mw = Math.round(hms_size * width/height);
            if (wms_mode == MeasureSpec.AT_MOST) {
                mw = Math.min(wms_size, mw);
            }
            d = new Dimension(mw, hms_size);
        }
        else if (wms_mode == MeasureSpec.AT_MOST && hms_mode == MeasureSpec.AT_MOST) {
            // The content is scaled to fit inside both limits, up or down. For example, 640x480
            // content under AT_MOST 320x320 uses scale 0.5 and gives 320x240.
            final float scale = Math.min(wms_size/width, hms_size/height);
            d = new Dimension(Math.round(width * scale), Math.round(height * scale));
        }
        else {
            // unconstrained: use the content size
            d = new Dimension((int) width, (int) height);
        }

        return d;
    }

    /**
     * Helper method to compute the bounds of content of the given size inside a visible area,
     * according to the given {@link ScaleType}
     * @param bounds Receives the computed bounds; emptied if any size is zero
     * @param width Content width
     * @param height Content height
     * @param visibleWidth Visible area width
     * @param visibleHeight Visible area height
     */
    public static void applyScalingTo(@NonNull ScaleType scaleType, @NonNull RectF bounds, float width, float height, float visibleWidth, float visibleHeight) {
        // Any zero size empties the bounds before any division by width or height can happen.
        if (width == 0 || height == 0 || visibleWidth == 0 || visibleHeight == 0) {
            bounds.setEmpty();
            return;
        }

        float scale = 1;
        float scaledWidth = width;
        float scaledHeight = height;
        float overflowX;
        float overflowY;

        switch (scaleType) {
        case FILL:
            // FILL stretches the content to the whole visible area and ignores the aspect ratio.
            bounds.left = 0;
            bounds.top = 0;
            bounds.right = visibleWidth;
            bounds.bottom = visibleHeight;
            break;
        case CROP:
        case FIT:
            float widthFitScale = visibleWidth / width;
            float heightFitScale = visibleHeight / height;
            // FIT uses the smaller scale, so the content sits inside the area with margins. CROP
            // uses the larger scale, so it covers the area and overflows on one axis.
            if (scaleType == ScaleType.FIT) {
                scale = Math.min(widthFitScale, heightFitScale);
            }
            else {
                scale = Math.max(widthFitScale, heightFitScale);
            }

            scaledWidth = width * scale;
            scaledHeight = height * scale;

            overflowX = scaledWidth - visibleWidth;
            overflowY = scaledHeight - visibleHeight;

            // The content is centred, so negative overflow gives margins and positive overflow
            // gives off-screen edges. For example, 640x480 content in a 320x320 area with CROP
            // uses scale 0.667, gives a width of about 427, and sets left = -53 and right = 373.
            bounds.left = Math.round(-overflowX * 0.5);
            bounds.top = Math.round(-overflowY * 0.5);
            bounds.right = Math.round((scaledWidth + visibleWidth) * 0.5);
            bounds.bottom = Math.round((scaledHeight + visibleHeight) * 0.5);
            break;
        }
    }

    /**
     * Helper method to convert local coordinates to normalized coords between [0, 1]
     * If the bounds are empty, both coordinates are set to -1
     * @param coordinates The coordinates array with at least two float values (x, y)
     * @param x This view's local x, pixels
     * @param y This view's local y, pixels
     */
    public static void remapLocalCoordinates(float[] coordinates, float x, float y, RectF bounds) {
        if (coordinates == null || coordinates.length < 2) {
            throw new IllegalArgumentException("coordinates must be an array of two floats");
        }
        // An empty bounds rect would divide by zero, so -1 marks "no mapping" and sits outside the
        // [0, 1] range.
        if (bounds.width() == 0 || bounds.height() == 0) {
            coordinates[0] = coordinates[1] = -1;
            return;
        }

        // Points outside the bounds are clamped to the nearest edge, giving a value between 0 and
        // 1.
        coordinates[0] = Math.max(0, Math.min(1, (x - bounds.left) / bounds.width()));
        coordinates[1] = Math.max(0, Math.min(1, (y - bounds.top)  / bounds.height()));
    }

    /**
     * Helper method to convert normalized coords between [0, 1] into the given bounds
     * @param coordinates The coordinates array with at least two float values (x, y)
     * @param x normalized x
     * @param y normalized y
     */
    public static void remapRemoteCoordinates(float[] coordinates, float x, float y, RectF bounds) {
        if (coordinates == null || coordinates.length < 2) {
            throw new IllegalArgumentException("coordinates must be an array of two floats");
        }

        // This is the inverse of remapLocalCoordinates for points inside the bounds. Values
        // outside 0 to 1 are not clamped.
        coordinates[0] = bounds.left + x * bounds.width();
        coordinates[1] = bounds.top + y * bounds.height();
    }

    /**
     * Helper method to convert normalized coords between [0, 1] into the given size
     * @param coordinates The coordinates array with at least two float values (x, y)
     * @param x normalized x
     * @param y normalized y
     * @param availableWidth target width
     * @param availableHeight target height
     */
    public static void remapRemoteCoordinates(float[] coordinates, float x, float y, int availableWidth, int availableHeight) {
        if (coordinates == null || coordinates.length < 2) {
            throw new IllegalArgumentException("coordinates must be an array of two floats");
        }

        coordinates[0] = x * availableWidth;
        coordinates[1] = y * availableHeight;
    }

    /**
     * Returns a string value based on the provided view's id or hashcode
     * If an id has been assigned to this view, the returned string has format "package:type/entry"
     * Otherwise the returned format is "class@hex"
     */
    @NonNull
    public static String whoami(@NonNull View view) {
        int vid = view.getId();
        StringBuilder sb = new StringBuilder();
        if (vid != View.NO_ID) {
            Resources res = view.getResources();

            try {
                String pkgname;
                // The top byte of a resource id is its package id. The two package ids listed here
                // are given fixed names without a lookup.
                switch (vid & ~0x00FFFFFF) {
                    case 0x01000000: pkgname = "android"; break;
                    case 0x7F000000: pkgname = "app"; break;
                    default: pkgname = res.getResourcePackageName(vid); break;
                }
                String typename = res.getResourceTypeName(vid);
                String entryname = res.getResourceEntryName(vid);
                return sb.append(pkgname).append(":").append(typename).append("/").append(entryname).toString();
            }
            catch (Resources.NotFoundException ignored) {}
        }

        return sb.append(view.getClass().getName()).append("@").append(Integer.toHexString(view.hashCode())).toString();
    }

    /**
     * Returns a readable name for a {@link MotionEvent} action code
     */
    public static String motionEventActionToString(int actionCode) {
        String res;
        switch (actionCode) {
        case MotionEvent.ACTION_DOWN:
            res = "ACTION_DOWN";
            break;
        case MotionEvent.ACTION_MOVE:
            res = "ACTION_MOVE";
            break;
        case MotionEvent.ACTION_UP:
            res = "ACTION_UP";
            break;
        case MotionEvent.ACTION_CANCEL:
            res = "ACTION_CANCEL";
            break;
        case MotionEvent.ACTION_OUTSIDE:
            res = "ACTION_OUTSIDE";
            break;
        case MotionEvent.ACTION_SCROLL:
            res = "ACTION_SCROLL";
            break;
        case MotionEvent.ACTION_HOVER_ENTER:
            res = "ACTION_HOVER_ENTER";
            break;
        case MotionEvent.ACTION_HOVER_EXIT:
            res = "ACTION_HOVER_EXIT";
            break;
        case MotionEvent.ACTION_HOVER_MOVE:
            res = "ACTION_HOVER_MOVE";
            break;
        default:
            // pointer actions carry the pointer index in the upper bits
            int idx = (actionCode & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            switch (actionCode & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                res = "ACTION_POINTER_DOWN("+idx+")";
                break;
            case MotionEvent.ACTION_POINTER_UP:
                res = "ACTION_POINTER_UP("+idx+")";
                break;
            default:
                // Unknown codes are returned as their raw decimal value.
                res = Integer.toString(actionCode);
            }
        }

        return res;
    }

    /**
     * Returns a readable name for a {@link MeasureSpec} mode
     */
    public static String measureSpecModeToString(int mode) {
        String res;

        switch (mode) {
        case MeasureSpec.AT_MOST:
            res = "AT_MOST";
            break;
        case MeasureSpec.EXACTLY:
            res = "EXACTLY";
            break;
        case MeasureSpec.UNSPECIFIED:
            res = "UNSPECIFIED";
            break;
        default:
            res = Integer.toString(mode);
        }

        return res;
    }



    /**
     * This ignores the measure spec modes and fits the preview size inside the suggested size
     * while keeping its ratio. A preview dimension of 0 leads to a float division by zero.
     */
    public static void measureWithPreviewSize(@NonNull Dimension result, @NonNull Point previewSize, int widthMeasureSpec, int heightMeasureSpec) {
        int suggestedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int suggestedHeight = MeasureSpec.getSize(heightMeasureSpec);

        int w = previewSize.x;
        int h = previewSize.y;

        // Calculate size
        float scale = Math.min(((float) suggestedWidth) / w, ((float) suggestedHeight) / h);
        result.set(Math.round(w * scale), Math.round(h * scale));
    }

    public static void measureWithVideoProfile(Dimension result, VideoModule.Profile videoProfile, int widthMeasureSpec, int heightMeasureSpec) {
        int suggestedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int suggestedHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The profile is turned to portrait when the suggested area is taller than it is wide, so
        // low and high swap axes.
        int w = suggestedWidth < suggestedHeight ? videoProfile.low : videoProfile.high;
        int h = suggestedWidth < suggestedHeight ? videoProfile.high : videoProfile.low;

        // Calculate size
        float scale = Math.min(((float) suggestedWidth) / w, ((float) suggestedHeight) / h);
        result.set(Math.round(w * scale), Math.round(h * scale));
    }

    /**
     * The result is just the spec sizes, whatever the mode, so an UNSPECIFIED spec can give 0.
     */
    public static void measureWithSpecs(Dimension result, int widthMeasureSpec, int heightMeasureSpec) {
        result.set(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }
}
