/*
 * Static helpers used across the module: which video goes full screen during a call, flags kept in
 * a call's extras, random suffixes, API-level checks, intents for camera capture and document
 * picking, toasts, screen, device and network queries, and text formatting. Most methods stand
 * alone. The full-screen checks rely on isScreenshare, which in turn uses isSendingScreencast.
 * createCameraIntent creates a temp file, wraps it in a FileProvider URI and passes the intent
 * through validateIntent. The only shared state is the static IMAGE_FILE_FORMAT formatter.
 */
package com.lanmezo.universal.internal.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.UniversalFileProvider;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;
import com.lanmezo.universal.internal.view.Size;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Trace;
import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceManager;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.VideoModule;

public class Util {
    // Filename format: <yyyymmdd>_<hhmmss>.jpg
    public static final SimpleDateFormat IMAGE_FILE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    /**
     * Key in the call's parameter extras; requestHangup sets it and hasRequestHangup reads it.
     * Because it is stored on the call object, it lasts as long as that call.
     */
    private static final String REQUEST_HANGUP_FLAG = "REQUEST_HANGUP";
    /**
     * The pattern accepts exactly SUFFIX_LENGTH (16) ASCII letters or digits, and generated
     * suffixes draw from the 62 characters of SUFFIX_CHARS, so any generated suffix matches the
     * pattern.
     */
    private static final int SUFFIX_LENGTH = 16;
    private static final char[] SUFFIX_CHARS = "0123456789azertyuiopqsdfghjklmwxcvbnAZERTYUIOPQSDFGHJKLMWXCVBN".toCharArray();
    private static final Pattern SUFFIX_PATTERN = Pattern.compile("[a-zA-Z0-9]{" + SUFFIX_LENGTH + "}");
    /**
     * Temporary directory for camera captures, relative to the app files directory
     *
     * @see FileProvider
     * @see UniversalFileProvider
     */
    private static final String TMP_DIR = "universal/tmp/";

    /**
     * Limits value to the range 0 to 1: 1.5 gives 1, -0.2 gives 0, 0.4 stays 0.4. NaN passes
     * through unchanged, because Math.max and Math.min both return NaN.
     */
    public static float clamp(float value) {
        return Math.min(1f, Math.max(0f, value));
    }

    /**
     * Get a file to write image content to
     */
    @SuppressLint("SetWorldWritable")
    private static File createCameraTmpFile(final Context context) {
        // The directory sits under the app files directory, and mkdirs is called each time so an
        // existing directory is fine. The name comes from the current time to the second.
        final File tmpDir = new File(context.getFilesDir(), TMP_DIR);
        tmpDir.mkdirs();
        final File result = new File(tmpDir, IMAGE_FILE_FORMAT.format(new Date()) + ".jpg");
        // The false argument makes the file writable by all users, not only its owner.
        result.setWritable(true, false);
        return result;
    }

    private static boolean isSendingScreencast(Call call) {
        // The mode is read from the call extras; if the key is absent the cast gives null, and the
        // comparison below is then false.
        CallActivity.ScreenshareProducerMode type = (CallActivity.ScreenshareProducerMode) call.parameters().extras().getSerializable("SCREENSHARE_MODE");
        return call.screenshare().isSending() && CallActivity.ScreenshareProducerMode.SCREEN == type;
    }

    /**
     * True if consumer is receiving screenshare or if producer is sending screenshare (but not screencast)
     */
    private static boolean isScreenshare(Call call, ScreenshareModule screenshareModule) {
        // Receiving any screenshare counts. Sending counts only when the producer mode is not
        // SCREEN.
        return screenshareModule.isReceiving() || (screenshareModule.isSending() && !isSendingScreencast(call));
    }

    /**
     * @return false if call is null or a screenshare is in progress
     */
    public static boolean videoConsumerToFullscreen(Call call, Configuration config) {
        // With no screenshare: if video is received and not sent, the result is true at once.
        // Otherwise it is false only when a camera source exists and we send from the back camera
        // or the producer is a MyVideoProducerPlayerView. Example: sending the front camera while
        // receiving gives true; sending the back camera gives false.
        if (call != null && !isScreenshare(call, call.screenshare())) {
            final VideoModule videoModule = call.video();
            if (!videoModule.isReceiving() || videoModule.isSending()) {
                final VideoModule.CameraSource cameraSource = call.parameters().cameraSource();
                if (cameraSource != null
                        && ((videoModule.isSending() && cameraSource.isBack()) // back camera
                        || videoModule.producer() instanceof MyVideoProducerPlayerView)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * @return false if call is null or a screenshare is in progress
     */
    public static boolean videoProducerToFullscreen(Call call, Configuration config) {
        // With no screenshare: sending without receiving gives true at once. When both sending and
        // receiving, the result is true only for the back camera or a MyVideoProducerPlayerView
        // producer, and false for a null source. Not sending at all gives false.
        if (call != null && !isScreenshare(call, call.screenshare())) {
            final VideoModule videoModule = call.video();
            if (!videoModule.isSending() || videoModule.isReceiving()) {
                if (call.video().isSending()) {
                    final VideoModule.CameraSource cameraSource = call.parameters().cameraSource();
                    if (cameraSource == null) {
                        return false;
                    }
                    if (cameraSource.isBack() || call.video().producer() instanceof MyVideoProducerPlayerView) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
        return false;
    }

    public static boolean canMainVideoConsumerGoThumbnail(Call call, Configuration config) {
        // Thumbnail is allowed only in a conference, and only when the consumer video is not
        // taking the full screen.
        return call != null && call.isConference() && !videoConsumerToFullscreen(call, config);
    }

    public static void requestHangup(@NonNull Call call) {
        call.parameters().extras().putBoolean(REQUEST_HANGUP_FLAG, true);
    }

    public static boolean hasRequestHangup(@NonNull Call call) {
        return call.parameters().extras().getBoolean(REQUEST_HANGUP_FLAG, false);
    }

    @SuppressLint({"TrulyRandom"})
    public static String safeSuffix(@Nullable String suffix) {
        // A null, empty or non-matching suffix is replaced with a new random 16-character one. For
        // example, "abc" is replaced, while a valid 16-character string such as "a1b2c3d4e5f6g7h8"
        // is returned as given.
        if (TextUtils.isEmpty(suffix) || !SUFFIX_PATTERN.matcher(suffix).matches()) {
            SecureRandom random = new SecureRandom();
            StringBuilder sb = new StringBuilder(SUFFIX_LENGTH);
            for (int i = 0; i < SUFFIX_LENGTH; i++) {
                // nextInt(SUFFIX_CHARS.length) gives an index from 0 to 61, so each character is
                // picked uniformly.
                sb.append(SUFFIX_CHARS[random.nextInt(SUFFIX_CHARS.length)]);
            }
            suffix = sb.toString();
        }
        return suffix;
    }

    public static String printStackTrace(@NonNull Throwable e) {
        final StringWriter writer = new StringWriter();
        // Captures the full standard trace, including causes, into a string rather than printing
        // it to stderr.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static String printStackTrace(StackTraceElement[] trace) {
        //more readable then e.printStackTrace()
        StringBuilder buffer = new StringBuilder();
        for (StackTraceElement e : trace) {
            // Joins frames as Class.method() separated by spaces, without file or line info; two
            // frames give "a.B.run() a.C.main() ".
            buffer.append(e.getClassName()).append('.').append(e.getMethodName()).append("() ");
        }
        return buffer.toString();
    }

    /**
     * Returns true if the device is running API 15 (4.0.3) or later.
     */
    public static boolean hasIcsMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    /**
     * Returns true if the device is running API 19 (4.4) or later.
     */
    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Returns true if the device is running API 23 (M) or later.
     */
    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns true if the device is running API 20 (4.4W) or later.
     */
    public static boolean hasKitKatWatch() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
    }

    /**
     * Returns true if the device is running API 24 (N) or later.
     */
    public static boolean hasNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    @SuppressLint("NewApi")
    public static boolean canDrawOverlays(Context context) {
        // From M on, the overlay grant is checked with Settings.canDrawOverlays. Before that, the
        // check is whether SYSTEM_ALERT_WINDOW was granted to this package through the manifest.
        if (Util.hasMarshmallow()) {
            return Settings.canDrawOverlays(context);
        } else {
            return context.getPackageManager().checkPermission(android.Manifest.permission.SYSTEM_ALERT_WINDOW, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        }
    }

    @SuppressLint("NewApi")
    public static boolean isScreenOn(@NonNull Context context) {
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive is used from API 20, and the older isScreenOn below that level.
        return hasKitKatWatch() ? powerManager.isInteractive() : powerManager.isScreenOn();
    }

    @SuppressLint("InlinedApi")
    @NonNull
    private static String getActionToOpenDocument() {
        // KitKat and later use the document picker action; older levels fall back to GET_CONTENT.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? Intent.ACTION_OPEN_DOCUMENT
                : Intent.ACTION_GET_CONTENT;
    }

    /**
     * @return the given {@link Intent} if an {@link android.app.Activity} accepts it, null otherwise
     */
    private static Intent validateIntent(@NonNull Context context, @NonNull Intent intent) {
        // A null component means no installed Activity handles the intent. The action is then
        // logged and null is returned, so every create*Intent caller must check for null.
        final ComponentName name = intent.resolveActivity(context.getPackageManager());
        if (name == null) {
            Trace.e("No Activity to resolve Intent " + intent.getAction());
            intent = null;
        }
        return intent;
    }
    @Nullable
    public static Intent createCameraIntent(@NonNull Context context) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The temp file is created before validation, so it exists even when null is returned.
        final File tmpFile = createCameraTmpFile(context.getApplicationContext());
        // FileProvider throws IllegalArgumentException if the file is outside the provider's
        // configured roots, so those roots must cover TMP_DIR under the files directory.
        final Uri uri = FileProvider.getUriForFile(context, UniversalFileProvider.getAuthority(context), tmpFile);
        // The read and write grants let the camera app write the picture through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // write output as an external content
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Attach the Uri as clip data so the uri permissions are granted on API 16 to 21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            intent.setClipData(ClipData.newRawUri("", uri));
        }
        return validateIntent(context, intent);
    }

    @Nullable
    public static Intent createPictureIntent(@NonNull Context context) {
        Intent intent = new Intent(getActionToOpenDocument());
        // CATEGORY_OPENABLE limits results to content that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        return validateIntent(context, intent);
    }

    @Nullable
    public static Intent createVideoIntent(@NonNull Context context) {
        Intent intent = new Intent(getActionToOpenDocument());
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");
        return validateIntent(context, intent);
    }

    public static void toast(@NonNull Context context, @StringRes int resId) {
        // Any exception from resource lookup is swallowed, so a missing resource id shows no
        // toast. The format-args overload below also swallows a failed format.
        try {
            toast(context, context.getText(resId));
        } catch (Exception e) {
        }
    }

    public static void toast(@NonNull Context context, @StringRes int resId, Object... formatArgs) {
        try {
            toast(context, context.getString(resId, formatArgs));
        } catch (Exception e) {
        }
    }

    public static void toast(@NonNull Context context, CharSequence msg) {
        // A null or empty message shows nothing; otherwise the toast uses the long duration.
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    public static Size getScreenSize(WindowManager windowManager) {
        // A null manager gives the sentinel size -1 by -1.
        if (windowManager == null) {
            return new Size(-1, -1);
        } else {
            DisplayMetrics m = new DisplayMetrics();
            // From API 17, getRealMetrics reports the full display including system bars; earlier
            // levels only have getMetrics, which excludes them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                windowManager.getDefaultDisplay().getRealMetrics(m);
            } else {
                windowManager.getDefaultDisplay().getMetrics(m);
            }
            return new Size(m.widthPixels, m.heightPixels);
        }
    }

    /**
     * The network carrier provides a data connection over the cellular network
     */
    @Nullable
    public static String networkCarrier(@NonNull Context context) {
        // The name comes from TelephonyManager and may be empty when there is no carrier.
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
    }

    @NonNull
    public static NetworkType networkType(@NonNull Context context) {
        // Without ACCESS_NETWORK_STATE the result is UNKNOWN, and ConnectivityManager is never
        // queried.
        final boolean hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
        final NetworkType networkType;
        if (!hasPermission) {
            networkType = NetworkType.UNKNOWN;
        } else {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // Unlike isNetworkAvailable, a network that is only connecting still counts as UNKNOWN
            // here.
            if (info == null || !info.isConnected()) {
                networkType = NetworkType.UNKNOWN;
            } else {
                final int type = info.getType();
                switch (type) {
                    case ConnectivityManager.TYPE_MOBILE: {
                        // The cases use raw ints named in the inline comments; for example, 13
                        // (LTE) gives MOBILE_4G. Any code not listed, such as 20, falls to default
                        // and gives UNKNOWN.
                        switch (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType()) {
                            case /*TelephonyManager.NETWORK_TYPE_CDMA*/4:
                            case /*TelephonyManager.NETWORK_TYPE_1xRTT*/7:
                            case /*TelephonyManager.NETWORK_TYPE_EDGE*/2:
                            case /*TelephonyManager.NETWORK_TYPE_GPRS*/1:
                            case /*TelephonyManager.NETWORK_TYPE_IDEN*/11:
                            case /*TelephonyManager.NETWORK_TYPE_GSM*/16:
                                networkType = NetworkType.MOBILE_2G;
                                break;
                            case /*TelephonyManager.NETWORK_TYPE_EVDO_A*/6:
                            case /*TelephonyManager.NETWORK_TYPE_EVDO_0*/5:
                            case /*TelephonyManager.NETWORK_TYPE_HSDPA*/8:
                            case /*TelephonyManager.NETWORK_TYPE_HSPA*/10:
                            case /*TelephonyManager.NETWORK_TYPE_HSUPA*/9:
                            case /*TelephonyManager.NETWORK_TYPE_UMTS*/3:
                            case /*TelephonyManager.NETWORK_TYPE_EHRPD*/14:
                            case /*TelephonyManager.NETWORK_TYPE_EVDO_B*/12:
                            case /*TelephonyManager.NETWORK_TYPE_HSPAP*/15:
                            case /*TelephonyManager.NETWORK_TYPE_TD_SCDMA*/17:
                                networkType = NetworkType.MOBILE_3G;
                                break;
                            case /*TelephonyManager.NETWORK_TYPE_LTE*/13:
                            case /*TelephonyManager.NETWORK_TYPE_IWLAN*/18:
                                networkType = NetworkType.MOBILE_4G;
                                break;
                            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            default:
                                networkType = NetworkType.UNKNOWN;
                                break;
                        }
                        break;
                    }
                    // Ethernet and WiMAX are also reported as WIFI.
                    case ConnectivityManager.TYPE_ETHERNET:
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_WIMAX:
                        networkType = NetworkType.WIFI;
                        break;
                    default:
                        networkType = NetworkType.UNKNOWN;
                }
            }
        }
        return networkType;
    }

    public static String deviceName() {
        final Locale locale = Locale.getDefault();
        // The comparison is case-insensitive. Manufacturer "samsung" with model "Samsung SM-G960F"
        // returns the model alone, while "Google" with "Pixel 3" returns "GOOGLE Pixel 3".
        final String model = Build.MODEL.toLowerCase(locale);
        final String manufacturer = Build.MANUFACTURER.toLowerCase(locale);
        if (model.startsWith(manufacturer)) {
            return Build.MODEL;
        } else {
            return Build.MANUFACTURER.toUpperCase(locale) + " " + Build.MODEL;
        }
    }

    public static String deviceType(@NonNull Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics;
        // Below API 17 the resource metrics are used, which exclude system bars; later levels read
        // the real display size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            metrics = context.getResources().getDisplayMetrics();
        } else {
            metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
        }
        int pixelWidth = metrics.widthPixels;
        int pixelHeight = metrics.heightPixels;
        float density = metrics.density;
        // Pixels divided by density give dp, and the shorter side is truncated to an int. For
        // example, 1080x1920 at density 3 gives 360 dp, a "phone", while 1600x2560 at density 2
        // gives 800 dp, a "tablet".
        float dpWidth = pixelWidth / density;
        float dpHeight = pixelHeight / density;
        int shortestWidth;
        if (dpWidth < dpHeight) {
            shortestWidth = (int) dpWidth;
        } else {
            shortestWidth = (int) dpHeight;
        }
        // Smallest width in dp: 600 and above is treated as a tablet
        if (shortestWidth >= 720) {
            return "tablet";
        } else if (shortestWidth >= 600) {
            return "tablet";
        } else {
            return "phone";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Both a connected network and one still connecting count as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static void silentlyClose(Closeable closeable) {
        // A null argument is ignored and an IOException from close is dropped, but runtime
        // exceptions still propagate.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static String bytes2size(long bytes) {
        // Zero and negative sizes give "0" with no unit.
        if (bytes <= 0) {
            return "0";
        }
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB", "PB", "EB"};
        // digitGroups is the whole part of the base-1024 logarithm. For 1536 this gives 1, then
        // 1536/1024 = 1.5 and the result "1.5 KB". For 1023 it gives 0, so "1,023 B".
        // Long.MAX_VALUE gives 6, which is "EB", still inside the array.
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        // The pattern groups thousands with commas and shows at most one decimal digit.
        NumberFormat numberFormat = new DecimalFormat("#,##0.#");
        String formatted = numberFormat.format(bytes / Math.pow(1024, digitGroups));
        return formatted + " " + units[digitGroups];
    }

    public static String bundleToString(Bundle extras) {
        final StringBuilder builder = new StringBuilder("Bundle[");
        // A null bundle prints "Bundle[null]". Otherwise entries print as key=value separated by
        // ", ", in keySet order; for example, a=1 and b={1,2} give "Bundle[a=1, b=[1, 2]]".
        if (extras == null) {
            builder.append("null");
        } else {
            boolean firstItem = true;
            for (final String key : extras.keySet()) {
                if (!firstItem) {
                    builder.append(", ");
                }
                firstItem = false;
                builder.append(key).append('=');
                final Object value = extras.get(key);

                // Arrays are expanded with Arrays.toString, because plain append would print only
                // the array's type and hash.
                if (value instanceof int[]) {
                    builder.append(Arrays.toString((int[]) value));
                } else if (value instanceof byte[]) {
                    builder.append(Arrays.toString((byte[]) value));
                } else if (value instanceof boolean[]) {
                    builder.append(Arrays.toString((boolean[]) value));
                } else if (value instanceof short[]) {
                    builder.append(Arrays.toString((short[]) value));
                } else if (value instanceof long[]) {
                    builder.append(Arrays.toString((long[]) value));
                } else if (value instanceof float[]) {
                    builder.append(Arrays.toString((float[]) value));
                } else if (value instanceof double[]) {
                    builder.append(Arrays.toString((double[]) value));
                } else if (value instanceof String[]) {
                    builder.append(Arrays.toString((String[]) value));
                } else if (value instanceof CharSequence[]) {
                    builder.append(Arrays.toString((CharSequence[]) value));
                } else if (value instanceof Parcelable[]) {
                    builder.append(Arrays.toString((Parcelable[]) value));
                } else if (value instanceof Bundle) {
                    // Nested bundles are printed by recursing into this method.
                    builder.append(bundleToString((Bundle) value));
                } else {
                    builder.append(value);
                }
            }
        }
        return builder.append("]").toString();
    }

    public static void requestUsbCameraIfNeeded(@NonNull Context context){
        Log.d("USBCamera", "requestUsbCameraIfNeeded() called with: context = [" + context + "]");
        // A permission request happens only while Universal is ACTIVE, a current call exists and
        // is sending video, and the USB device exists but lacks permission; in every other case
        // nothing happens.
        if(Universal.is(Universal.Status.ACTIVE)){
            Call call = Rtcc.instance().call().get();
            if(call != null&& call.video().isSending()){
                Device camera = DeviceManager.instance(context).getDevice();
                if(camera != null && !camera.hasPermission()){
                    Log.d("USBCamera", "requestUsbCameraIfNeeded: requestPermission");
                    camera.requestPermission();
                }
            }
        }
    }

    /**
     * Each constant carries a short label in value; UNKNOWN's label is the empty string.
     */
    public enum NetworkType {
        /**
         * Undetermined network status or is not connected
         */
        UNKNOWN(""),
        /**
         * The network is 2G.
         */
        MOBILE_2G("2G"),
        /**
         * The network is 3G.
         */
        MOBILE_3G("3G"),
        /**
         * The network is 4G.
         */
        MOBILE_4G("4G"),
        /**
         * The network is wifi.
         */
        WIFI("wifi");
        @NonNull
        public final String value;

        private NetworkType(@NonNull String v) {
            this.value = v;
        }
    }
}
