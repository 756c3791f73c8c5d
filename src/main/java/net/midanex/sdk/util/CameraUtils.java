/*
 * Static helpers that open an Android camera from call parameters and tune it through the legacy
 * Camera API. initCamera resolves a camera source and sets the display orientation. It then takes
 * one Camera.Parameters snapshot, runs the private setters on it in a fixed order and commits it
 * with a single setParameters call. Each public getter or setter that takes a Camera fetches fresh
 * parameters, delegates to a private overload on Camera.Parameters that tolerates null and checks
 * device support, and setters write the result back. The best-match helpers choose preview size,
 * picture size and fps range from the device's supported lists.
 */
package net.midanex.sdk.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.midanex.sdk.Call.Parameters;
import net.midanex.sdk.VideoModule.CameraSource;
import net.midanex.sdk.VideoModule.Profile;
import net.midanex.sdk.internal.util.Utils;

public final class CameraUtils {
    private static final Logger log = Logger.CAMERA;

    private CameraUtils() { }

    /**
     * Preference order for turning focus on: setFocusMode(parameters, modes) applies the first
     * entry the device supports, so continuous picture beats continuous video, then auto, then
     * fixed.
     */
    private static final String[] FOCUS_MODE_ON = new String[] {
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
            Camera.Parameters.FOCUS_MODE_AUTO,
            Camera.Parameters.FOCUS_MODE_FIXED
    };

    /**
     * Preference order for turning continuous focus off: auto if supported, otherwise fixed; if
     * neither is supported the current focus mode is left as it is.
     */
    private static final String[] FOCUS_MODE_OFF = new String[] {
            Camera.Parameters.FOCUS_MODE_AUTO,
            Camera.Parameters.FOCUS_MODE_FIXED
    };

    /**
     * Delegates to Utils.hasSystemFeature with the matching PackageManager camera feature; the
     * next three checks follow the same pattern with other features.
     */
    public static boolean checkCamera(@NonNull final Context context) {
        return Utils.hasSystemFeature(context, PackageManager.FEATURE_CAMERA);
    }

    public static boolean checkFront(@NonNull final Context context) {
        return Utils.hasSystemFeature(context, PackageManager.FEATURE_CAMERA_FRONT);
    }

    public static boolean checkFlash(@NonNull final Context context) {
        return Utils.hasSystemFeature(context, PackageManager.FEATURE_CAMERA_FLASH);
    }

    public static boolean checkAutoFocus(@NonNull final Context context) {
        return Utils.hasSystemFeature(context, PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    /**
     * Returns null when neither the call parameters nor CameraSource.getFirstAvailable supply a
     * source; the declared RuntimeException covers Camera.open failing.
     */
    @Nullable
    public static Camera initCamera(@NonNull final Parameters parameters, @NonNull final Display display)
            throws RuntimeException {
        final CameraSource source = extractCameraSource(parameters);
        final Camera camera;
        if (source == null) {
            camera = null;
        } else {
            camera = Camera.open(source.id);
            setPreviewOrientation(camera, source, display);
            // Every setter below mutates this one snapshot, and nothing reaches the driver until
            // setParameters runs.
            final Camera.Parameters p = getParameters(camera);
            // Preview size must be chosen before setPictureProfile, which reads the chosen preview
            // size to match its aspect ratio.
            setPreviewProfile(p, parameters.videoProfile());
            setPreviewFps(p, parameters.videoFramerate());
            setPictureProfile(p);
            setAutoFocusEnabled(p, parameters.cameraAutofocus());
            setFlashEnabled(p, parameters.cameraFlash());
            setStabilizationEnabled(p, parameters.cameraStabilization());
            setEffect(p, parameters.cameraEffect());
            setZoom(p, parameters.cameraZoom());
            // A rejected parameter set is ignored, so the opened camera is still returned with
            // whatever settings the driver already holds.
            try {
                camera.setParameters(p);
            } catch (final RuntimeException e) { }
        }
        return camera;
    }

    /**
     * Falls back to the first available source and stores it back into the call parameters, so
     * later reads of parameters.cameraSource() see the camera that was opened.
     */
    private static CameraSource extractCameraSource(@NonNull final Parameters parameters) {
        CameraSource source = parameters.cameraSource();
        if (source == null) {
            source = CameraSource.getFirstAvailable();
            if (source == null) {
                return null;
            } else {
                parameters.cameraSource(source);
            }
        }
        return source;
    }

    /**
     * ByteBuffer.allocate always gives a heap buffer with an accessible backing array, so array()
     * returns that storage directly.
     */
    public static byte[] createYuvBuffer(final int previewWidth, final int previewHeight) {
        return createYuvByteBuffer(previewWidth, previewHeight).array();
    }

    @SuppressLint("WrongConstant")
    public static ByteBuffer createYuvByteBuffer(final int previewWidth, final int previewHeight) {
        // The size is the product of width, height and the bitsPerPixel value PixelFormat reports
        // for NV21; the SuppressLint covers passing an ImageFormat constant where a PixelFormat
        // constant is expected.
        final PixelFormat f = new PixelFormat();
        PixelFormat.getPixelFormatInfo(ImageFormat.NV21, f);
        final int size = previewWidth * previewHeight * f.bitsPerPixel;
        return ByteBuffer.allocate(size);
    }

    /**
     * Rotation for the frames: front cameras add the display angle to the sensor angle, back
     * cameras subtract it. Example: front sensor 270 with display at 90 gives (90 + 270) % 360 =
     * 0; back sensor 90 with display at 270 gives (90 - 270 + 360) % 360 = 180. A null source or
     * display yields 0.
     */
    public static int getInternalPreviewCorrection(final CameraSource source, final Display display) {
        int internalOrientation = 0;
        if ((source != null) && (display != null)) {
            final int displayDegrees = displayRotationToDegree(display.getRotation());
            if (source.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                internalOrientation = (displayDegrees + source.orientation) % 360;
            } else {
                internalOrientation = (source.orientation - displayDegrees + 360) % 360;
            }
        }
        return internalOrientation;
    }

    /**
     * Angle passed to setDisplayOrientation. The front branch negates the sum modulo 360 to offset
     * the mirrored front preview: front sensor 270 at display 0 gives (360 - 270) % 360 = 90, and
     * a sum of 360 gives (360 - 0) % 360 = 0. The back branch uses the same formula as
     * getInternalPreviewCorrection.
     */
    private static int getDisplayPreviewCorrection(@NonNull final CameraSource source,
            @NonNull final Display display) {
        int displayOrientation = 0;
        final int displayDegrees = displayRotationToDegree(display.getRotation());
        if (source.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayOrientation = (360 - (displayDegrees + source.orientation) % 360) % 360;
        } else {
            displayOrientation = (source.orientation - displayDegrees + 360) % 360;
        }
        return displayOrientation;
    }

    /**
     * Maps Surface.ROTATION_* constants to degrees; any other value is treated as 0.
     */
    private static int displayRotationToDegree(final int displayRotation) {
        final int rotation;
        switch (displayRotation) {
            case Surface.ROTATION_0: {
                rotation = 0;
                break;
            }
            case Surface.ROTATION_90: {
                rotation = 90;
                break;
            }
            case Surface.ROTATION_180: {
                rotation = 180;
                break;
            }
            case Surface.ROTATION_270: {
                rotation = 270;
                break;
            }
            default: {
                rotation = 0;
                break;
            }
        }
        return rotation;
    }

    private static void setPreviewOrientation(@Nullable final Camera camera, @NonNull final CameraSource source,
            final Display display) {
        if (camera != null) {
            camera.setDisplayOrientation(getDisplayPreviewCorrection(source, display));
        }
    }

    /**
     * Profile.high and Profile.low serve as the requested width and height. When no supported size
     * qualifies, the default profile's dimensions are set as they are.
     */
    private static void setPreviewProfile(@Nullable final Camera.Parameters parameters,
            @NonNull final Profile profile) {
        log.d("setPreviewProfile(%s: [%d,%d])", profile.name(), profile.high, profile.low);
        if (parameters != null) {
            final Camera.Size optimalPreviewSize =
                    findBestPreviewSize(profile.high, profile.low, parameters.getSupportedPreviewSizes());
            if (optimalPreviewSize != null) {
                parameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);
            } else {
                parameters.setPreviewSize(Parameters.DEFAULT_VIDEO_PROFILE.high,
                                Parameters.DEFAULT_VIDEO_PROFILE.low);
            }
            final Camera.Size previewSize = parameters.getPreviewSize();
            log.d("setPreviewProfile() -> %dx%d", previewSize.width, previewSize.height);
        }
    }

    /**
     * Picks the largest supported picture size with exactly the preview's aspect ratio, so it
     * depends on setPreviewProfile having run first; with no match it falls back to the default
     * profile dimensions.
     */
    private static void setPictureProfile(@Nullable final Camera.Parameters parameters) {
        if (parameters != null) {
            final Camera.Size previewSize = parameters.getPreviewSize();
            log.d("setPictureProfile([%d,%d])", previewSize.width, previewSize.height);
            final Camera.Size bestPictureSize =
                    findBestPictureSize(previewSize, parameters.getSupportedPictureSizes());

            if (bestPictureSize != null) {
                parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);
            } else {
                parameters.setPictureSize(Parameters.DEFAULT_VIDEO_PROFILE.high,
                        Parameters.DEFAULT_VIDEO_PROFILE.low);
            }
            final Camera.Size pictureSize = parameters.getPictureSize();
            log.d("setPictureProfile() -> %dx%d %f", pictureSize.width, pictureSize.height, (float)pictureSize.width / (float)pictureSize.height);
        }
    }

    /**
     * An exact match in either orientation is returned at once, as the device's own size object.
     * Otherwise the candidates are sizes sharing the requested width or height, and the one whose
     * area is closest to width*height wins. Example: a 1280x720 request against 1280x960, 960x720
     * and 640x480 keeps 1280x960 (area diff 307200) and 960x720 (diff 230400), so it returns
     * 960x720. Returns null when no size shares a dimension.
     */
    @Nullable
    private static Camera.Size findBestPreviewSize(final int width, final int height,
            final @NonNull List<Camera.Size> sizes) {
        if (log.d) {
            final StringBuilder sb = new StringBuilder();
            for (final Camera.Size size : sizes) {
                sb.append(size.width).append('x').append(size.height).append(' ');
            }
            log.d("findBestPreviewSize(%d, %d, [%s])", width, height, sb.toString());
        }
        // Camera.Size defines equals and hashCode on width and height, so duplicate sizes
        // collapse. Iteration order is hash order, not list order, so ties in area difference go
        // to whichever tied size comes first in that order.
        final Set<Camera.Size> candidates = new HashSet<>();
        for (int i = 0; i < sizes.size(); i++) {
            final Camera.Size size = sizes.get(i);
            if (((width == size.width) && (height == size.height))
                    || ((width == size.height) && (height == size.width))) {
                return size;
            }
            if ((size.width == width) || (size.height == height)) {
                candidates.add(size);
            }
        }
        if (log.d) {
            final StringBuilder sb = new StringBuilder();
            for (final Camera.Size candidate : candidates) {
                sb.append(candidate.width).append('x').append(candidate.height).append(' ');
            }
            log.d("findBestPreviewSize() -> candidates: [%s]", sb.toString());
        }
        Camera.Size bestSize = null;
        final int square = width * height;
        int diff = Integer.MAX_VALUE;
        for (final Camera.Size candidate : candidates) {
            final int newDiff = Math.abs(square - (candidate.width * candidate.height));
            if (newDiff < diff) {
                bestSize = candidate;
                diff = newDiff;
            }
        }
        log.d("findBestPreviewSize() -> "
                + (bestSize == null ? null : (bestSize.width + "x" + bestSize.height)));
        return bestSize;
    }

    /**
     * Candidates need a float width/height ratio exactly equal to the preview's, not merely close,
     * and the largest area among them wins. Example: a 1280x720 preview against 1920x1080,
     * 3840x2160 and 1600x1200 keeps the first two and returns 3840x2160. Returns null when no
     * ratio matches.
     */
    @Nullable
    private static Camera.Size findBestPictureSize(final @NonNull Camera.Size previewSize,
            final @NonNull List<Camera.Size> sizes) {
        final float previewRatio = (float)previewSize.width / (float)previewSize.height;
        if (log.d) {
            final StringBuilder sb = new StringBuilder();
            for (final Camera.Size size : sizes) {
                sb.append(size.width).append('x').append(size.height).append('@')
                        .append(String.format(Locale.US, "%.2f", (float)size.width / (float)size.height))
                        .append(' ');
            }
            log.d("findBestPictureSize(%d:%d@%f, [%s])",
                    previewSize.width, previewSize.height, previewRatio, sb.toString());
        }
        final Set<Camera.Size> candidates = new HashSet<>();
        for (int i = 0; i < sizes.size(); i++) {
            final Camera.Size size = sizes.get(i);
            final float ratio = (float)size.width / (float)size.height;
            final int square = size.width * size.height;
            if (previewRatio == ratio) {
                candidates.add(size);
            }
        }
        if (log.d) {
            final StringBuilder sb = new StringBuilder();
            for (final Camera.Size candidate : candidates) {
                sb.append(candidate.width).append('x').append(candidate.height).append(' ');
            }
            log.d("findBestPictureSize() -> candidates: [%s]", sb.toString());
        }
        Camera.Size bestSize = null;
        for (final Camera.Size candidate : candidates) {
            final int newPicture = candidate.width * candidate.height;
            if ((bestSize == null) || (newPicture > (bestSize.width * bestSize.height))) {
                bestSize = candidate;
            }
        }
        log.d("findBestPictureSize() -> "
                + (bestSize == null ? null : (bestSize.width + "x" + bestSize.height)));
        return bestSize;
    }

    /**
     * When no range qualifies, the current fps range is kept; reading the range back only feeds
     * the log line.
     */
    private static void setPreviewFps(@Nullable final Camera.Parameters parameters, final int fps) {
        log.d("setPreviewFps(%d)", fps);
        if (parameters != null) {
            final int[] p = findBestPreviewFps(fps, parameters.getSupportedPreviewFpsRange());
            if (p != null) {
                parameters.setPreviewFpsRange(p[0], p[1]);
            }
            final int[] applied = new int[2];
            parameters.getPreviewFpsRange(applied);
            log.d("setPreviewFps() -> %d:%d", applied[0], applied[1]);
        }
    }

    /**
     * Legacy camera fps ranges are in frames per second times 1000, hence the scaling. A range
     * fixed at the target is returned at once. Otherwise only ranges whose minimum equals the
     * target and whose maximum is higher qualify, and the smallest maximum wins. Example: 30
     * against [15000,30000], [30000,60000] and [30000,45000] returns [30000,45000]; with only
     * [15000,30000] the result is null.
     */
    private static int[] findBestPreviewFps(final int framerate, final List<int[]> fpsRanges) {
        final int fps = framerate * 1000;
        if (log.d) {
            final StringBuilder sb = new StringBuilder();
            for (final int[] range : fpsRanges) {
                sb.append(range[0]).append('-').append(range[1]).append(' ');
            }
            log.d("findBestPreviewFps(%d, %s)", fps, sb.toString());
        }
        // int[] uses identity equality, so each range array is held as its own entry even when two
        // arrays have equal contents.
        final Set<int[]> candidates = new HashSet<>();
        for (int i = 0; i < fpsRanges.size(); i++) {
            final int[] range = fpsRanges.get(i);
            if ((range[0] == fps) && (range[1] == fps)) {
                return range;
            }
            if ((range[0] == fps) && (range[1] > fps)) {
                candidates.add(range);
            }
        }
        if (log.d) {
            final StringBuilder sb = new StringBuilder();
            for (final int[] candidate : candidates) {
                sb.append(candidate[0]).append('x').append(candidate[1]).append(' ');
            }
            log.d("findBestPreviewFps() -> candidates: [%s]", sb.toString());
        }
        int bestMax = Integer.MAX_VALUE;
        int[] bestRange = null;
        for (final int[] candidate : candidates) {
            final int newMax = candidate[1];
            if (newMax < bestMax) {
                bestMax = newMax;
                bestRange = candidate;
            }
        }
        log.d("findBestPreviewFps() -> "
                + (bestRange == null ? null : (bestRange[0] + ":" + bestRange[1])));
        return bestRange;
    }

    /**
     * Flash counts as available only when torch mode is supported, because enabling flash sets
     * torch mode.
     */
    public static boolean isFlashAvailable(@Nullable final Camera camera) {
        return (camera != null) && isFlashAvailable(getParameters(camera));
    }

    private static boolean isFlashAvailable(@Nullable final Camera.Parameters parameters) {
        return (parameters != null)
                && nonNullList(parameters.getSupportedFlashModes()).contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    /**
     * Availability means continuous video focus is supported, even though enabling focus prefers
     * continuous picture when the device offers it.
     */
    public static boolean isAutofocusAvailable(@Nullable final Camera camera) {
        return (camera != null) && isAutofocusAvailable(getParameters(camera));
    }

    private static boolean isAutofocusAvailable(@Nullable final Camera.Parameters parameters) {
        return (parameters != null)
                && nonNullList(parameters.getSupportedFocusModes())
                    .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    public static boolean isFocusModeAvailable(@Nullable final Camera camera, @NonNull final String mode) {
        return (camera != null) && isFocusModeAvailable(getParameters(camera), mode);
    }

    private static boolean isFocusModeAvailable(@Nullable final Camera.Parameters parameters,
            @NonNull final String mode) {
        return (parameters != null)
                && nonNullList(parameters.getSupportedFocusModes()).contains(mode);
    }

    /**
     * An effect counts as available when its name appears in getSupportedColorEffects; setEffect
     * leaves the color effect unchanged for any other name.
     */
    public static boolean isEffectAvailable(@Nullable final Camera camera, @NonNull final String effect) {
        return (camera != null) && isEffectAvailable(getParameters(camera), effect);
    }

    private static boolean isEffectAvailable(@Nullable final Camera.Parameters parameters,
            @NonNull final String effect) {
        return (parameters != null)
                && nonNullList(parameters.getSupportedColorEffects()).contains(effect);
    }

    public static boolean isZoomAvailable(@Nullable final Camera camera) {
        return (camera != null) && isZoomAvailable(getParameters(camera));
    }

    private static boolean isZoomAvailable(@Nullable final Camera.Parameters parameters) {
        return (parameters != null) && parameters.isZoomSupported();
    }

    public static boolean isStabilizationAvailable(@Nullable final Camera camera) {
        return (camera != null) && isStabilizationAvailable(getParameters(camera));
    }

    /**
     * Video stabilization queries exist from API 15 onward; on older releases this reports
     * unavailable without touching the parameters.
     */
    private static boolean isStabilizationAvailable(@Nullable final Camera.Parameters parameters) {
        return (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                && (parameters != null)
                && parameters.isVideoStabilizationSupported();
    }

    public static boolean isFlashEnabled(@Nullable final Camera camera) {
        return (camera != null) && isFlashEnabled(getParameters(camera));
    }

    /**
     * Only torch mode counts as enabled; flash modes such as on or auto read as disabled.
     */
    private static boolean isFlashEnabled(@Nullable final Camera.Parameters parameters) {
        return (parameters != null)
                && Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
    }

    public static boolean isAutoFocusEnabled(@Nullable final Camera camera) {
        return (camera != null) && isAutoFocusEnabled(getParameters(camera));
    }

    public static boolean isStabilizationEnabled(@Nullable final Camera camera) {
        return (camera != null) && isStabilizationEnabled(getParameters(camera));
    }

    /**
     * Reports enabled only for continuous picture or video focus, so a camera left in auto mode
     * by FOCUS_MODE_ON reads as disabled.
     */
    private static boolean isAutoFocusEnabled(@Nullable final Camera.Parameters parameters) {
        return (parameters != null)
                && (Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(parameters.getFocusMode())
                    || Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(parameters.getFocusMode()));
    }

    /**
     * The SDK check inside isStabilizationAvailable runs before getVideoStabilization, so older
     * releases never reach that call.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private static boolean isStabilizationEnabled(@Nullable final Camera.Parameters parameters) {
        return (parameters != null) && isStabilizationAvailable(parameters)
                && parameters.getVideoStabilization();
    }

    @Nullable
    public static String getEffect(@Nullable final Camera camera) {
        return (camera == null) ? null : getEffect(getParameters(camera));
    }

    @Nullable
    private static String getEffect(@Nullable final Camera.Parameters parameters) {
        return (parameters != null) ? parameters.getColorEffect() : null;
    }

    /**
     * Returns 0 for a null camera; otherwise it is the fraction described in the private overload.
     */
    public static float getZoom(@Nullable final Camera camera) {
        return (camera == null) ? 0.0f : getZoom(getParameters(camera));
    }

    /**
     * Zoom is the current index as a fraction of the maximum index: index 15 of max 30 gives 0.5.
     * It is 0 when the parameters are null or the maximum zoom is 0.
     */
    private static float getZoom(@Nullable final Camera.Parameters parameters) {
        float zoom = 0.0f;
        if (parameters != null) {
            final int maxZoom = parameters.getMaxZoom();
            final float current = parameters.getZoom();
            if (maxZoom != 0) {
                zoom = current / (float)maxZoom;
            }
        }
        return zoom;
    }

    /**
     * Each public setter fetches a fresh snapshot, changes one setting and commits it. A rejected
     * commit is printed and otherwise ignored, which leaves the previous settings in place.
     */
    public static void setPreviewFps(@Nullable final Camera camera, int fps) {
        if (camera != null) {
            final Camera.Parameters p = getParameters(camera);
            setPreviewFps(p, fps);
            try {
                camera.setParameters(p);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setFlashEnabled(@Nullable final Camera camera, final boolean enable) {
        if (camera != null) {
            final Camera.Parameters parameters = getParameters(camera);
            setFlashEnabled(parameters, enable);
            try {
                camera.setParameters(parameters);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setAutoFocusEnabled(@Nullable final Camera camera, final boolean enable) {
        if (camera != null) {
            final Camera.Parameters p = getParameters(camera);
            setAutoFocusEnabled(p, enable);
            try {
                camera.setParameters(p);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies one named focus mode only if the device supports it, unlike setAutoFocusEnabled,
     * which walks a preference list.
     */
    public static void setFocusMode(@Nullable final Camera camera, @NonNull final String mode) {
        if (camera != null) {
            final Camera.Parameters p = getParameters(camera);
            setFocusMode(p, mode);
            try {
                camera.setParameters(p);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setStabilizationEnabled(@Nullable final Camera camera, final boolean enable) {
        if (camera != null) {
            final Camera.Parameters parameters = getParameters(camera);
            setStabilizationEnabled(parameters, enable);
            try {
                camera.setParameters(parameters);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setEffect(@Nullable final Camera camera, @NonNull final String effect) {
        if (camera != null) {
            final Camera.Parameters parameters = getParameters(camera);
            setEffect(parameters, effect);
            try {
                camera.setParameters(parameters);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setZoom(@Nullable final Camera camera, float zoom) {
        if (camera != null) {
            final Camera.Parameters parameters = getParameters(camera);
            setZoom(parameters, zoom);
            try {
                camera.setParameters(parameters);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * isFlashAvailable returns false for null parameters, so setFlashMode only runs on a non-null
     * snapshot.
     */
    private static void setFlashEnabled(@Nullable final Camera.Parameters parameters, final boolean enable) {
        if (isFlashAvailable(parameters)) {
            parameters.setFlashMode(enable ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        }
    }

    /**
     * Picks one of the two preference lists, so the first mode the device supports is the one
     * applied.
     */
    private static void setAutoFocusEnabled(@Nullable final Camera.Parameters parameters, final boolean enable) {
        setFocusMode(parameters, (enable ? FOCUS_MODE_ON : FOCUS_MODE_OFF));
    }

    private static void setFocusMode(@Nullable final Camera.Parameters parameters, @NonNull final String[] modes) {
        if (parameters != null) {
            final List<String> supportedModes = nonNullList(parameters.getSupportedFocusModes());
            if (log.d) {
                log.d("supported focus modes: "
                        + Arrays.toString(supportedModes.toArray()) + " " + parameters.getFocusMode());
                log.d("setFocusMode() -> " + Arrays.toString(modes));
            }
            // Stops at the first supported mode; if none matches, the previous focus mode stays
            // and only the failure is logged.
            for (final String mode : modes) {
                if (supportedModes.contains(mode)) {
                    parameters.setFocusMode(mode);
                    log.d("setFocusMode() <- " + mode);
                    return;
                }
            }
            log.d("setFocusMode() <- failed");
        }
    }

    private static void setFocusMode(@Nullable final Camera.Parameters parameters, @NonNull final String mode) {
        if (isFocusModeAvailable(parameters, mode)) {
            parameters.setFocusMode(mode);
            log.d("setFocusMode() -> " + mode);
        } else {
            log.d("setFocusMode() -> " + mode + " not available");
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private static void setStabilizationEnabled(@Nullable final Camera.Parameters parameters,
            final boolean enable) {
        // The SDK gate comes first so that isVideoStabilizationSupported and setVideoStabilization
        // are never called below API 15.
        if ((VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                && (parameters != null) && parameters.isVideoStabilizationSupported()) {
            parameters.setVideoStabilization(enable);
        }
    }

    private static void setEffect(@Nullable final Camera.Parameters parameters, @NonNull final String effect) {
        if (isEffectAvailable(parameters, effect)) {
            parameters.setColorEffect(effect);
        }
    }

    /**
     * Turns the fraction used by getZoom back into an index by truncation: 0.5 with a maximum of
     * 30 gives 15, and 0.55 gives 16.
     */
    private static void setZoom(@Nullable final Camera.Parameters parameters, final float zoom) {
        if (isZoomAvailable(parameters)) {
            parameters.setZoom((int)(parameters.getMaxZoom() * zoom));
        }
    }

    /**
     * Returns null when the camera is null or getParameters throws, after printing the exception;
     * the private Camera.Parameters overloads treat null as nothing to do.
     */
    @Nullable
    private static Camera.Parameters getParameters(@Nullable final Camera camera) {
        Camera.Parameters parameters = null;
        if (camera != null) {
            try {
                parameters = camera.getParameters();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return parameters;
    }

    /**
     * flatten yields key=value pairs separated by semicolons, so replacing them with newlines
     * gives one pair per line; returns null when the parameters cannot be read.
     */
    public static String dump(final Camera camera) {
        final Camera.Parameters parameters = getParameters(camera);
        return parameters == null ? null : parameters.flatten().replace(";", "\n");
    }

    /**
     * Supported-mode lists can be null when a feature is unsupported; returning an empty list lets
     * callers call contains directly.
     */
    private static List<String> nonNullList(final List<String> list) {
        return list == null ? Collections.<String>emptyList() : list;
    }
}
