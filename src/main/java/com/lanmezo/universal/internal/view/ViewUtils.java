/*
 * Static helpers for placing video on screen: conversions between fractions and 16-bit integer
 * percents, sizing a view from MeasureSpecs, aspect ratios or a source size, fitting a video rect
 * into a target, and mapping points between screen and normalized coordinates. Also provides
 * readable strings for MotionEvent actions, MeasureSpecs and views, and WindowManager add and
 * remove calls that swallow exceptions. The methods share no state; those that take a RectF,
 * Dimension or float array write their result into it, so the caller can reuse one object across
 * calls.
 */
package com.lanmezo.universal.internal.view;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import net.midanex.sdk.VideoModule;
import net.midanex.sdk.util.ScaleType;

public class ViewUtils {
    public static final int MINIMUM_TIME_INTERVAL_FOR_POINTER = 30;

    /**
     * 0xFFFF, or 65535, is the full 16-bit scale; in the bounded mapping it also serves as the
     * value past the in-bounds range.
     */
    public static final float MAX_INT = Integer.parseInt("FFFF", 16);
    /**
     * One below MAX_INT, so bounded percents top out at 65534 and MAX_INT stays free as an
     * out-of-bounds value.
     */
    public static final float MAX_IN_BOUNDS = Integer.parseInt("FFFE", 16);

    /**
     * Remap float percent (0.0>= f <= 1.0) in 16bit unsigned int percent.
     *
     * @param percent The percent to remap in {@code float}.
     * @return return percent in {@code int}.
     */
    public static int floatPercentToIntPercent(float percent) {
        // Truncates toward zero: 0.5 maps to 32767.
        return (int) (MAX_INT * percent);
    }

    /**
     * Remap 16bit int percent in float percent (0.0>= f <= 1.0).
     *
     * @param percent 16bit unsigned int percent to remap in the float range.
     * @return The float percent in the range.
     */
    public static float intPercentToFloatPercent(int percent) {
        return percent / MAX_INT;
    }

    /**
     * Input -1 bypasses scaling and flipping and returns MAX_INT; any other fraction is scaled by
     * MAX_IN_BOUNDS, after being mirrored (1 - p) when flip is set. Example: 0.25 with flip gives
     * (int)(65534 * 0.75) = 49150.
     */
    public static int floatPercentToIntPercentBounded(float percent, boolean flip) {
        final boolean moveTarget = (percent == -1);

        if (!moveTarget && flip) {
            percent = 1.f - percent;
        }

        return (int) (moveTarget ? MAX_INT : MAX_IN_BOUNDS * percent);
    }

    /**
     * Inverse of floatPercentToIntPercentBounded into pixels: a percent above MAX_IN_BOUNDS, as
     * MAX_INT is, gives ratio > 1 and returns -1, so the -1 marker survives the round trip.
     * Example: 32767 over 1000 px gives about 500 px, or about 500 px measured from the other side
     * when flip is set.
     */
    public static float intPercentBoundedToFloatPixel(int percent, int pixel, boolean flip) {
        float ratio = percent / MAX_IN_BOUNDS;

        if (ratio > 1.f) {
            return -1.f;
        }

        return pixel * (flip ? 1.f - ratio : ratio);
    }

    /**
     * Hit-tests a screen point against a view's on-screen bounds; rect and position are
     * caller-owned scratch objects that are overwritten. An invisible or gone view never hits.
     */
    public static boolean isHit(@NonNull View view, int x, int y, @NonNull Rect rect, @android.support.annotation.Size(2) int[] position) {
        boolean hit = view.getVisibility() == View.VISIBLE;

        if (hit) {
            view.getDrawingRect(rect);
            view.getLocationOnScreen(position);
            // getDrawingRect is local to the view, so it is shifted by the view's screen location
            // to match the screen x and y.
            rect.offset(position[0], position[1]);
            hit = rect.contains(x, y);
        }

        return hit;
    }

    @NonNull
    public static Dimension getMeasuredDimension(int widthMeasureSpec, int heightMeasureSpec, float aspectRatioWidth, float aspectRatioHeight) {
        int widthModeMask = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);

        int heightModeMask = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        Dimension dimension;

        // do we have definite dimensions ?
        if (widthModeMask == View.MeasureSpec.EXACTLY && heightModeMask == View.MeasureSpec.EXACTLY) {
            dimension = new Dimension(widthSize, heightSize);
        }
        // do we have definite width size ?
        else if (widthModeMask == View.MeasureSpec.EXACTLY) {
            int height = Math.round(widthSize * aspectRatioHeight / aspectRatioWidth);

            if (heightModeMask == View.MeasureSpec.AT_MOST) {
                height = Math.min(heightSize, height);
            }

            dimension = new Dimension(widthSize, height);
        }
        // do we have definite height size ?
        else if (heightModeMask == View.MeasureSpec.EXACTLY) {
            int width = Math.round(heightSize * aspectRatioWidth / aspectRatioHeight);

            if (widthModeMask == View.MeasureSpec.AT_MOST) {
                width = Math.min(widthSize, width);
            }

            dimension = new Dimension(width, heightSize);
        }
        // do we have to adjust dimension ?
        else if (widthModeMask == View.MeasureSpec.AT_MOST && heightModeMask == View.MeasureSpec.AT_MOST) {
            // Uses the smaller of the two scales so both sides fit: 1000 x 500 AT_MOST at 16:9
            // gives min(62.5, 55.56), so about 889 x 500.
            float scaleBoth = Math.min(widthSize / aspectRatioWidth, heightSize / aspectRatioHeight);

            dimension = new Dimension(Math.round(aspectRatioWidth * scaleBoth), Math.round(aspectRatioHeight * scaleBoth));
        }
        // no constrain
        else {
            // Reached when either spec is UNSPECIFIED without the other being EXACTLY, or both are
            // AT_MOST-mixed otherwise; the ratio values themselves are used as pixel sizes,
            // truncated.
            dimension = new Dimension((int) aspectRatioWidth, (int) aspectRatioHeight);
        }

        return dimension;
    }

    /**
     * Writes the video's frame inside the target into display and returns the scale used. FILL
     * stretches to the target with scale 1; FIT scales by the smaller ratio, leaving bars; CROP by
     * the larger, so display can run past the target with negative left or top. Any zero size
     * empties display and returns 0.
     */
    public static float applyScalingTo(@NonNull ScaleType scaleType, @NonNull RectF display, float width, float height, float targetWidth, float targetHeight) {
        float scale = 0f;

        // do we have a valid video size ?
        if (width != 0f && height != 0f && targetWidth != 0f && targetHeight != 0f) {
            switch (scaleType) {
                case FILL:
                    display.left = 0f;
                    display.top = 0f;
                    display.right = targetWidth;
                    display.bottom = targetHeight;
                    scale = 1f;
                    break;
                case FIT:
                case CROP:
                    final float scaleX = targetWidth / width;
                    final float scaleY = targetHeight / height;

                    if (scaleType == ScaleType.FIT) {
                        scale = Math.min(scaleX, scaleY);
                    } else {
                        scale = Math.max(scaleX, scaleY);
                    }

                    width *= scale;
                    height *= scale;

                    // Centers the scaled video: 1920 x 1080 fit into 1080 x 1920 scales by 0.5625
                    // to 1080 x 607.5, giving left 0, top round(656.25) = 656, right 1080, bottom
                    // round(1263.75) = 1264.
                    display.left = Math.round((targetWidth - width) * .5);
                    display.top = Math.round((targetHeight - height) * .5);
                    display.right = Math.round((width + targetWidth) * .5);
                    display.bottom = Math.round((height + targetHeight) * .5);
                    break;
            }
        } else {
            display.setEmpty();
        }

        return scale;
    }

    /**
     * Remap local device coordinate system to a normalized range: 0.0 --> 1.0
     * The normalized coordinate is computed regarding the remote view displayed on the device.
     *
     * @param coordinates The float array to put coordinates into.
     * @param x           The x coordinate to remap.
     * @param y           The y coordinate to remap.
     * @param display     The display frame the remote video is displayed in.
     */
    public static void remapLocalCoordinates(float[] coordinates, float x, float y, RectF display) {
        if (coordinates == null || coordinates.length < 2) {
            throw new IllegalArgumentException("coordinates must be an array of two floats");
        }

        float width = display.width();
        float height = display.height();
        boolean outside = width == 0 || height == 0;

        // are we within the display bounds ?
        if (!outside) {
            // Points outside the frame are clamped to its edge rather than rejected: with left 100
            // and width 800, x = 500 maps to 0.5 and x = 50 to 0.
            coordinates[0] = Math.max(0f, Math.min(1f, (x - display.left) / width));
            coordinates[1] = Math.max(0f, Math.min(1f, (y - display.top) / height));
        }
        // we are outside the video dimensions.
        else {
            // -1 is written only when the frame has zero width or height, which avoids dividing by
            // zero.
            coordinates[0] = -1f;
            coordinates[1] = -1f;
        }
    }

    /**
     * Remap normalized coordinates (0.0 --> 1.0) to screen coordinates
     *
     * @param coordinates The float array to put coordinates into.
     * @param x           The x value between 0.0 and 1.0 to remap.
     * @param y           The y value between 0.0 and 1.0 to remap.
     * @param display     RectF frame the remote video is displayed in.
     */
    public static void remapRemoteCoordinates(float[] coordinates, float x, float y, RectF display) {
        if (coordinates == null || coordinates.length < 2) {
            throw new IllegalArgumentException("coordinates must be an array of two floats");
        }

        // Unlike remapLocalCoordinates, values outside 0..1 are not clamped and map past the frame
        // edges.
        coordinates[0] = display.left + display.width() * x;
        coordinates[1] = display.top + display.height() * y;
    }

    /**
     * Remap normalized coordinates (0.0 --> 1.0) to screen coordinates
     *
     * @param coordinates The float array to put coordinates into.
     * @param x           The x value between 0.0 and 1.0 to remap.
     * @param y           The y value between 0.0 and 1.0 to remap.
     * @param width       The width applied by remote scroll.
     * @param height      The height applied by remote scroll.
     */
    public static void remapRemoteCoordinates(float[] coordinates, float x, float y, int width, int height) {
        if (coordinates == null || coordinates.length < 2) {
            throw new IllegalArgumentException("coordinates must be an array of two floats");
        }

        // No offset is added, so the result is relative to the top-left of a width by height area.
        coordinates[0] = width * x;
        coordinates[1] = height * y;
    }

    public static String motionEventActionToString(int action) {
        String textual;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                textual = "ACTION_DOWN";
                break;
            case MotionEvent.ACTION_UP:
                textual = "ACTION_UP";
                break;
            case MotionEvent.ACTION_CANCEL:
                textual = "ACTION_CANCEL";
                break;
            case MotionEvent.ACTION_OUTSIDE:
                textual = "ACTION_OUTSIDE";
                break;
            case MotionEvent.ACTION_MOVE:
                textual = "ACTION_MOVE";
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
                textual = "ACTION_HOVER_MOVE";
                break;
            case MotionEvent.ACTION_SCROLL:
                textual = "ACTION_SCROLL";
                break;
            case MotionEvent.ACTION_HOVER_ENTER:
                textual = "ACTION_HOVER_ENTER";
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                textual = "ACTION_HOVER_EXIT";
                break;
            default:
                // Pointer actions carry the pointer index in the bits above ACTION_MASK: an action
                // of 0x0105 yields index 1 and masked action ACTION_POINTER_DOWN, giving
                // "ACTION_POINTER_DOWN(1)".
                final int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_POINTER_UP:
                        textual = "ACTION_POINTER_UP(" + index + ")";
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        textual = "ACTION_POINTER_DOWN(" + index + ")";
                        break;
                    default:
                        textual = Integer.toString(action);
                }
        }

        return textual;
    }

    public static String measureSpecModeToString(int mode) {
        String textual;

        switch (mode) {
            case MeasureSpec.EXACTLY:
                textual = "EXACTLY";
                break;
            case MeasureSpec.AT_MOST:
                textual = "AT_MOST";
                break;
            case MeasureSpec.UNSPECIFIED:
                textual = "UNSPECIFIED";
                break;
            default:
                textual = Integer.toString(mode);
        }

        return textual;
    }

    public static String measureSpecToString(int spec) {
        final int size = MeasureSpec.getSize(spec);
        final int mode = MeasureSpec.getMode(spec);

        String textual;

        switch (mode) {
            case MeasureSpec.EXACTLY:
                textual = "EXACTLY " + size + "px";
                break;
            case MeasureSpec.AT_MOST:
                textual = "AT_MOST " + size + "px";
                break;
            case MeasureSpec.UNSPECIFIED:
                textual = "UNSPECIFIED " + size + "px";
                break;
            default:
                // An unknown mode prints only the mode number, without the size.
                textual = Integer.toString(mode);
        }

        return textual;
    }

    /**
     * Fits the preview size inside the allotted size without changing its aspect ratio, ignoring
     * the spec modes. Example: 640 x 480 into 1080 x 1920 scales by min(1.6875, 4) to 1080 x 810.
     */
    public static void measureWithPreviewSize(@NonNull Dimension dimension, @NonNull Size previewSize, int widthMeasureSpec, int heightMeasureSpec) {
        final int allotedWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int allotedHeight = MeasureSpec.getSize(heightMeasureSpec);

        final int sourceWidth = previewSize.width;
        final int sourceHeight = previewSize.height;

        final float scaleX = allotedWidth / (float) sourceWidth;
        final float scaleY = allotedHeight / (float) sourceHeight;
        final float scale = Math.min(scaleX, scaleY);

        dimension.set(Math.round(scale * sourceWidth), Math.round(scale * sourceHeight));
    }

    public static void measureWithVideoProfile(Dimension dimension, VideoModule.Profile videoProfile, boolean isPortrait, int widthMeasureSpec, int heightMeasureSpec) {
        final int allotedWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int allotedHeight = MeasureSpec.getSize(heightMeasureSpec);

        // In portrait the low value becomes the width and high the height; in landscape they swap.
        // The scaling then matches measureWithPreviewSize.
        final int sourceWidth = isPortrait ? videoProfile.low : videoProfile.high;
        final int sourceHeight = isPortrait ? videoProfile.high : videoProfile.low;

        final float scaleX = allotedWidth / (float) sourceWidth;
        final float scaleY = allotedHeight / (float) sourceHeight;
        final float scale = Math.min(scaleX, scaleY);

        dimension.set(Math.round(scale * sourceWidth), Math.round(scale * sourceHeight));
    }

    public static void measureWithSpecs(Dimension dimension, int widthMeasureSpec, int heightMeasureSpec) {
        dimension.set(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    public static int remap(int value, final int fromLow, final int fromHigh, final int toLow, final int toHigh) {
        // The range product is taken in int before the float division, and the result is truncated
        // toward zero: remap(5, 0, 10, 0, 100) = 500 / 10 = 50.
        return (int) (toLow + ((float) ((toHigh - toLow) * (value - fromLow))) / (fromHigh - fromLow));
    }

    public static float remap(float value, final float fromLow, final float fromHigh, final float toLow, final float toHigh) {
        // Equal fromLow and fromHigh divide by zero, giving Infinity or NaN rather than an
        // exception.
        return ((toHigh - toLow) * (value - fromLow) / (fromHigh - fromLow)) + toLow;
    }

    /**
     * Builds a debug label "package:type/entry" from the view's id, or "class@hash" when the view
     * has no id or the id is not found in its resources.
     */
    @NonNull
    public static String whoami(@NonNull View view) {
        final StringBuilder sb = new StringBuilder();
        final int id = view.getId();

        if (id != View.NO_ID) {
            final Resources rsrc = view.getResources();

            try {
                final String pkgname;

                // The top byte of the id selects the package: 0x7f gives "app", 0x01 gives
                // "android", and any other value is looked up from the resources.
                switch (id & 0xff000000) {
                    case 0x7f000000:
                        pkgname = "app";
                        break;
                    case 0x01000000:
                        pkgname = "android";
                        break;
                    default:
                        pkgname = rsrc.getResourcePackageName(id);
                        break;
                }

                final String typename = rsrc.getResourceTypeName(id);
                final String entryname = rsrc.getResourceEntryName(id);

                sb.append(pkgname).append(":").append(typename).append("/").append(entryname);
            } catch (Resources.NotFoundException ignore) {
                sb.append(view.getClass().getName()).append("@").append(Integer.toHexString(view.hashCode()));
            }
        } else {
            sb.append(view.getClass().getName()).append("@").append(Integer.toHexString(view.hashCode()));
        }

        return sb.toString();
    }

    public static void addPaddingTakenByFitSystemWindows(final View from, final View to) {
        // The listener removes itself on the first layout pass, so from's padding is added to to's
        // only once; running it again would stack the padding.
        from.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from Jelly Bean on; earlier releases only
                // have the older name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    from.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    from.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Adds from's current padding to the padding to already has, side by side.
                int paddingLeft = to.getPaddingLeft() + from.getPaddingLeft();
                int paddingTop = to.getPaddingTop() + from.getPaddingTop();
                int paddingRight = to.getPaddingRight() + from.getPaddingRight();
                int paddingBottom = to.getPaddingBottom() + from.getPaddingBottom();

                to.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }
        });
    }

    /**
     * Any exception from the window manager is swallowed, so the caller gets no sign of whether
     * the view was removed.
     */
    public static void removeViewSilently(@NonNull WindowManager wm, @Nullable View view, boolean immediate) {
        try {
            if (immediate) {
                wm.removeViewImmediate(view);
            } else {
                wm.removeView(view);
            }
        } catch (Exception ignored) {
            // no-op
        }
    }

    /**
     * As with removeViewSilently, a failed add is swallowed and the caller cannot tell that the
     * view was not attached.
     */
    public static void addViewSilently(@NonNull WindowManager wm, @NonNull View view, WindowManager.LayoutParams lp) {
        try {
            wm.addView(view, lp);
        } catch (Exception ignored) {
            // no-op
        }
    }
}
