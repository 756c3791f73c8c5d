/*
 * Static helpers read device, app and network facts from Android system services and build
 * properties, check user id input, turn OkHttp requests and responses into readable text for logs,
 * and diagnose how native libraries are packaged. Only installId keeps state: it stores a random
 * number in the default shared preferences so that later calls return the same value. Some methods
 * are built on others: version and appVersion combine appVersionName and appVersionCode, hardware
 * calls deviceName, and dumpRequest uses requestBodyToString. The ABI helpers format what they
 * find with FlipTable, then either log it or wrap it in an exception.
 */
package net.midanex.sdk.internal.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.midanex.sdk.internal.Constants;
import net.midanex.sdk.internal.RtccExceptions;
import net.midanex.sdk.util.Input;
import net.midanex.sdk.util.Logger;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

public final class Utils {
  /**
   * The private constructor stops anyone from creating an instance of this holder of static
   * methods.
   */
  private Utils() {
  }

  /**
   * Validates an input string array of uid to meet the uid format
   *
   * @param input the given input array
   * @return a consolidated array of valid uid.
   */
  @Nullable
  public static String[] consolidateUidInput(final @Nullable String[] input, final @NonNull Logger log) {
    // A null input gives a null result and an empty array gives an empty array, so callers can
    // tell "not given" apart from "nothing valid".
    final String[] result;
    if (input == null) {
      result = null;
    } else {
      // A HashSet drops duplicates and does not keep the input order, so {"a","b","a"} yields two
      // entries in no set order.
      final Set<String> consolidated = new HashSet<>();
      for (String modifier : input) {
        if (Input.UID.isValid(modifier)) {
          consolidated.add(modifier);
        } else {
          // An invalid entry is logged and skipped instead of failing the whole call, so one bad
          // uid never discards the valid ones.
          log.e("[uid] must be [%s] but is [%s]", Input.UID, modifier);
        }
      }
      result = consolidated.toArray(new String[consolidated.size()]);
    }
    return result;
  }

  /**
   * Utility to check both {@code null} and empty inputs.
   *
   * @param input the varargs input
   * @return {@code true} if input is null or empty, {@code false} otherwise
   */
  public static boolean isVarargsNullOrEmpty(final String... input) {
    // Calling isVarargsNullOrEmpty((String) null) passes a one-element array holding null, while
    // isVarargsNullOrEmpty((String[]) null) passes a null array; both count as empty, as does a
    // call with no arguments.
    return input == null || input.length == 0 || input.length == 1 && input[0] == null;
  }

  public static void printVersion() {
    // The header and rows are fixed text, so the logged table is the same on every call.
    final String table = FlipTable.of(new String[] { "Rtcc", " © 2017 Acme Labs " }, new String[][] { //
        new String[] { "Type", "release" }, //
        new String[] { "Version", "1.12.0 (0)" }, //
        new String[] { "Code", String.valueOf(1120000) }, //
        new String[] { "Date", "2018-08-20 08:11:30 UTC" }, //
        new String[] { "Git", "#8691909" }, //
    });
    Log.i("Rtcc", "\n" + table);
  }

  public static String os() {
    return Build.VERSION.RELEASE;
  }

  public static int api() {
    return Build.VERSION.SDK_INT;
  }

  public static String hardware() {
    return deviceName();
  }

  public static String version(final Context ctx) {
    // The fixed build prefix is followed by the host app's version name and code joined by ':',
    // and either part becomes "?" when its package lookup fails.
    return "1.12.0:8691909|1158|" + appVersionName(ctx) + ':' + appVersionCode(ctx);
  }

  public static String deviceName() {
    final String manufacturer = Build.MANUFACTURER;
    final String model = Build.MODEL;
    // The prefix test is case-sensitive. Manufacturer "vendor" with model "vendor X1" gives
    // "Vendor X1", and with model "X1" gives "Vendor X1" built from both parts.
    return (model.startsWith(manufacturer)) ? capitalize(model) : (capitalize(manufacturer) + " " + model);
  }

  public static String capitalize(final @Nullable String s) {
    final String ret;
    // Null and empty strings both map to "", so callers never get null back.
    if (s == null || s.length() == 0) {
      ret = "";
    } else {
      final char first = s.charAt(0);
      if (Character.isUpperCase(first)) {
        ret = s;
      } else {
        // Only the first character is changed: "hello" becomes "Hello", while "hELLO" keeps its
        // tail and becomes "HELLO".
        ret = Character.toUpperCase(first) + s.substring(1);
      }
    }
    return ret;
  }

  public static String packageName(final @NonNull Context ctx) {
    return ctx.getPackageName();
  }

  public static String appVersion(final @NonNull Context ctx) {
    // The result is name and code joined by '-', for example "2.3-45", where either part may be
    // "?" when its lookup failed.
    return appVersionName(ctx) + '-' + appVersionCode(ctx);
  }

  public static String appVersionCode(final @NonNull Context ctx) {
    final String pkgName = ctx.getPackageName();
    String ret;
    try {
      // Any failure in the package lookup is caught below and reported as "?", so this method
      // never throws.
      ret = Integer.toString(ctx.getPackageManager().getPackageInfo(pkgName, 0).versionCode);
    } catch (Exception e) {
      Log.w("PackageManager", "Failed to get version code.", e);
      ret = "?";
    }
    return ret;
  }

  public static String appVersionName(final @NonNull Context ctx) {
    final String pkgName = ctx.getPackageName();
    String ret;
    try {
      // The version name comes straight from the package info. Lookup failures fall back to "?",
      // as in appVersionCode.
      ret = ctx.getPackageManager().getPackageInfo(pkgName, 0).versionName;
    } catch (Exception e) {
      Log.w("PackageManager", "Failed to get version number.", e);
      ret = "?";
    }
    return ret;
  }

  /**
   * Returns the local IPv4 address, preferring a wlan interface over a mobile one.
   */
  public static String getLocalIp(final @NonNull Logger logger) {
    Inet4Address wlan = null;
    Inet4Address mobile = null;
    try {
      // The enumeration is walked to the end with no early exit, so when an interface class has
      // several IPv4 addresses, the last one seen wins.
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
        final NetworkInterface intf = en.nextElement();
        final String name = intf.getName();
        // Interfaces with an empty name are skipped, since the name alone decides between wlan and
        // mobile.
        if (!TextUtils.isEmpty(name)) {
          for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
            final InetAddress inetAddress = enumIpAddr.nextElement();
            // IPv6 addresses are ignored because only Inet4Address values are kept.
            if (inetAddress instanceof Inet4Address) {
              if (name.startsWith("wlan")) {
                wlan = (Inet4Address) inetAddress;
              } else if (name.startsWith("rmnet")) {
                mobile = (Inet4Address) inetAddress;
              }
            }
          }
        }
      }
    } catch (SocketException ex) {
      // A SocketException is logged rather than thrown. Any address not found before it leads to
      // the loopback fallback below.
      logger.e("getLocalIp()", ex);
    }

    final String retVal;
    if (wlan != null) {
      retVal = wlan.getHostAddress();
    } else if (mobile != null) {
      retVal = mobile.getHostAddress();
    } else {
      // With no wlan or rmnet IPv4 address, the loopback text is returned, so the result is never
      // null.
      retVal = "127.0.0.1";
    }
    return retVal;
  }

  /**
   * 6^6 = 46656 is the exclusive upper bound for the install id, so valid ids run from 0 to 46655.
   */
  private static final int MAX_ID = 6 * 6 * 6 * 6 * 6 * 6;

  @SuppressLint("TrulyRandom")
  public static int installId(final @NonNull Context ctx) {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    // -1 marks a missing entry, and the range check also replaces any stored value outside [0,
    // MAX_ID).
    int id = prefs.getInt("ID", -1);
    if (id < 0 || id >= MAX_ID) {
      final SecureRandom random = new SecureRandom();
      id = random.nextInt(MAX_ID);
      // apply() writes the preference in the background. The in-memory preferences already hold
      // the new id, so a following call reads the same value.
      prefs.edit().putInt("ID", id).apply();
    }
    return id;
  }

  /**
   * Classifies the device by the smallest side of its screen in dp.
   */
  public static int findDeviceType(final @NonNull Context ctx) {
    final WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    final Display display = wm.getDefaultDisplay();
    final DisplayMetrics metrics;
    // Before API 17 only the resource metrics are available. From API 17 on, getRealMetrics
    // reports the full display size.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
      metrics = ctx.getResources().getDisplayMetrics();
    } else {
      metrics = new DisplayMetrics();
      display.getRealMetrics(metrics);
    }

    final int physicalWidth = metrics.widthPixels;
    final int physicalHeight = metrics.heightPixels;
    final float density = metrics.density;
    // Pixel sizes are divided by density to get dp. For example, 1080x1920 px at density 3.0 is
    // 360x640 dp.
    final float dpWidth = physicalWidth / density;
    final float dpHeight = physicalHeight / density;

    // The shorter side is used so that rotation does not change the result: 360x640 and 640x360
    // both give 360.
    final float smallestWidth = Math.min(dpWidth, dpHeight);

    final int result;
    // A smallest side of 600 dp or more gives APAD, so 1200x1920 px at density 2.0 (600 dp) counts
    // as a pad, while 360 dp falls to APHONE.
    if (smallestWidth >= 720) {
      result = Constants.DeviceType.APAD;
    } else if (smallestWidth >= 600) {
      result = Constants.DeviceType.APAD;
    } else {
      result = Constants.DeviceType.APHONE;
    }

    return result;
  }

  /**
   * Debugs the current {@link Proxy} to be used by the system with the SDK.
   */
  public static void debugProxy() {
    final ProxySelector proxySelector = ProxySelector.getDefault();
    // The result depends only on the selector's choice for an HTTPS URI, so it shows the proxy
    // that HTTPS traffic would use.
    final List<Proxy> proxyList = proxySelector.select(URI.create("https://www.google.com"));
    final StringBuilder sb = new StringBuilder();
    for (Proxy proxy : proxyList) {
      final SocketAddress socketAddress = proxy.address();
      // A proxy with a null address, such as Proxy.NO_PROXY, is written as a direct connection.
      if (socketAddress == null) {
        sb.append("Direct connection").append('\n');
      } else {
        sb.append(proxy.toString());
        if (socketAddress instanceof InetSocketAddress) {
          final InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
          sb.append(' ').append(inetSocketAddress.getHostName()).append(':').append(inetSocketAddress.getPort());
          // An unresolved socket address has no IP to show, so it is marked instead of reading
          // getAddress().
          if (inetSocketAddress.isUnresolved()) {
            sb.append(" [unresolved]");
          } else {
            final InetAddress inetAddress = inetSocketAddress.getAddress();
            sb.append(" [").append(inetAddress.getHostAddress()).append(']');
          }
        }
        sb.append('\n');
      }
    }
    // Output is logged at debug level only and nothing is returned.
    Log.d("ProxyDebug", sb.toString());
  }

  /**
   * Gets the human readable string of the mobile network carrier device is
   * connected to.
   *
   * @param ctx the current context
   * @return carrier name or empty string in case not connected or not
   *         applicable
   */
  public static @NonNull String networkCarrier(final @NonNull Context ctx) {
    final TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    // The operator name is returned exactly as the telephony service gives it.
    return telephonyManager.getNetworkOperatorName();
  }

  /**
   * Returns the currently used {@link NetworkType}
   *
   * @param ctx the current context
   * @return the {@link NetworkType}
   */
  public static @NonNull NetworkType networkType(final @NonNull Context ctx) {
    // The permission is checked first so that the connectivity query is only made when the app
    // holds ACCESS_NETWORK_STATE; without it the result is UNKNOWN.
    final int perm = ctx.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, Process.myPid(), Process.myUid());

    final NetworkType networkType;
    if (perm == PackageManager.PERMISSION_GRANTED) {
      final ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

      // No active network, or one that is not connected, gives UNKNOWN, so a network that is still
      // connecting is not reported.
      if (activeNetwork == null || !activeNetwork.isConnected()) {
        networkType = NetworkType.UNKNOWN;
      } else {
        switch (activeNetwork.getType()) {
        case ConnectivityManager.TYPE_MOBILE:
          final TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
          // A mobile connection is classed by the telephony network type, and any subtype not
          // listed below becomes UNKNOWN.
          final int subType = telephonyManager.getNetworkType();
          switch (subType) {
          case TelephonyManager.NETWORK_TYPE_EDGE:
          case TelephonyManager.NETWORK_TYPE_GPRS:
          case TelephonyManager.NETWORK_TYPE_1xRTT:
          case TelephonyManager.NETWORK_TYPE_CDMA:
          case TelephonyManager.NETWORK_TYPE_IDEN:
          case TelephonyManager.NETWORK_TYPE_GSM:
            networkType = NetworkType.MOBILE_2G;
            break;
          case TelephonyManager.NETWORK_TYPE_TD_SCDMA: // China's 3G
          case TelephonyManager.NETWORK_TYPE_EVDO_0:
          case TelephonyManager.NETWORK_TYPE_EVDO_A:
          case TelephonyManager.NETWORK_TYPE_EVDO_B:
          case TelephonyManager.NETWORK_TYPE_HSDPA:
          case TelephonyManager.NETWORK_TYPE_HSPA:
          case TelephonyManager.NETWORK_TYPE_HSPAP:
          case TelephonyManager.NETWORK_TYPE_HSUPA:
          case TelephonyManager.NETWORK_TYPE_EHRPD:
          case TelephonyManager.NETWORK_TYPE_UMTS:
            networkType = NetworkType.MOBILE_3G;
            break;
          case TelephonyManager.NETWORK_TYPE_LTE:
          case TelephonyManager.NETWORK_TYPE_IWLAN:
          case 19: // LTE carrier aggregation
            networkType = NetworkType.MOBILE_4G;
            break;
          default:
            networkType = NetworkType.UNKNOWN;
            break;
          }
          break;
        // WiMAX and Ethernet are both reported as WIFI, so WIFI here means any non-cellular link
        // that is not counted as UNKNOWN.
        case ConnectivityManager.TYPE_WIFI:
        case ConnectivityManager.TYPE_WIMAX:
        case ConnectivityManager.TYPE_ETHERNET:
          networkType = NetworkType.WIFI;
          break;
        default:
          networkType = NetworkType.UNKNOWN;
        }
      }
    } else {
      networkType = NetworkType.UNKNOWN;
    }

    return networkType;
  }

  /**
   * Returns the list of possible network type
   */
  public enum NetworkType {
    UNKNOWN(""), MOBILE_2G("2G"), MOBILE_3G("3G"), MOBILE_4G("4G"), WIFI("wifi");

    /**
     * value is the short label for each type, and it is the empty string for UNKNOWN.
     */
    public final @NonNull String value;

    private NetworkType(final @NonNull String value) {
      this.value = value;
    }
  }

  /**
   * Checks if a specified system feature is supported by the current sdk.
   *
   * @param ctx the current context
   * @param feature the feature to check
   * @return {@code true} if supported by the system, {@code false} otherwise
   */
  public static boolean hasSystemFeature(final @NonNull Context ctx, String feature) {
    // The check asks the package manager about the device's features, given by name.
    return ctx.getPackageManager().hasSystemFeature(feature);
  }

  /**
   * Dumps a request to a String.
   *
   * @param request the request to dump
   * @return a formatted string containing information about the given request.
   */
  public static String dumpRequest(final @NonNull Request request) {
    final RequestBody requestBody = request.body();
    final StringBuilder builder = new StringBuilder();
    builder.append("Request:");
    builder.append("\n\tmethod=").append(request.method());
    builder.append("\n\turl=").append(request.url());
    builder.append("\n\theaders=").append(request.headers().toString());
    // A request without a body prints "null" for both content type and body.
    builder.append("\n\tcontentType=").append(requestBody == null ? null : requestBody.contentType());
    builder.append("\n\tbody=").append(requestBodyToString(request));
    // In OkHttp 3, tag() returns the request itself when no tag was set, so that case prints null
    // instead of the whole request again.
    builder.append("\n\ttag=").append(request.tag() == request ? null : request.tag());
    return builder.toString();
  }

  /**
   * Dumps a response to a String.
   *
   * @param response the response to dump
   * @return a formatted string containing information about the given response.
   */
  public static String dumpResponse(final @NonNull Response response) {
    String body = null;
    try {
      // peekBody copies at most 500000 bytes without using up the original body, so the caller can
      // still read the response after dumping it.
      final ResponseBody peekBody = response.peekBody(500000);
      body = peekBody.string();
      peekBody.close();
    } catch (IOException ignore) {
    }

    final StringBuilder builder = new StringBuilder();
    builder.append("Response:");
    builder.append("\n\tprotocol=").append(response.protocol());
    builder.append("\n\tcode=").append(response.code());
    builder.append("\n\tmessage=").append(response.message());
    builder.append("\n\turl=").append(response.request().url());
    builder.append("\n\tbody=").append(body);
    return builder.toString();
  }

  /**
   * "Forces" the request as body to string representation.
   *
   * @param request to convert to string
   * @return the string representation of the request body, the stack trace if writing it fails, or null if there is no
   *         body.
   */
  @Nullable
  private static String requestBodyToString(final Request request) {
    // The body is written into a separate in-memory Buffer, so reading it here does not depend on
    // any stream the caller holds.
    final RequestBody requestBody = request.newBuilder().build().body();
    if (requestBody == null) {
      return null;
    }

    try (final Buffer buffer = new Buffer()) {
      requestBody.writeTo(buffer);
      // The bytes are read as UTF-8, so a binary body shows up as garbled text, not as an error.
      return buffer.readUtf8();
    } catch (IOException e) {
      // The stack trace is returned in place of the body, so the dump still completes when writing
      // the body fails.
      return printStackTrace(e);
    }
  }

  public static String printStackTrace(final @NonNull Throwable t) {
    final StringWriter stringWriter = new StringWriter();
    final PrintWriter printWriter = new PrintWriter(stringWriter);
    // The trace is written into the StringWriter, and its full text becomes the return value.
    t.printStackTrace(printWriter);
    return stringWriter.toString();
  }

  public static void detectMissingNativeLibsFromAbi(final Context context) {
    final ZipFile zipFile;
    try {
      zipFile = new ZipFile(context.getApplicationInfo().sourceDir);
    } catch (IOException e) {
      // If the APK cannot be opened as a zip, the check does nothing and reports nothing.
      return;
    }

    final Set<String> libNames = new HashSet<>();
    final Map<String, Set<String>> libTypesPerAbi = new HashMap<>();

    for (Enumeration<? extends ZipEntry> iterator = zipFile.entries(); iterator.hasMoreElements();) {
      final ZipEntry zipEntry = iterator.nextElement();

      // Only entries under lib/ are counted. The parent folder name is taken as the ABI and the
      // file name as the library.
      if (zipEntry.getName().startsWith("lib/")) {
        final File f = new File(zipEntry.getName());
        final String abi = f.getParentFile().getName();

        if (!libTypesPerAbi.containsKey(abi)) {
          libTypesPerAbi.put(abi, new HashSet<String>());
        }

        final String libName = f.getName();
        libTypesPerAbi.get(abi).add(libName);
        libNames.add(libName);
      }
    }

    // Each ABI's set of library names is placed in a set of sets, so more than one distinct set
    // means the ABIs differ. For example, arm64-v8a {a.so, b.so} and x86 {a.so} give two sets, and
    // x86 is reported as missing b.so.
    final boolean hasAbiMissingLibs = (new HashSet<>(libTypesPerAbi.values())).size() > 1;

    if (hasAbiMissingLibs) {
      final List<String> abis = new ArrayList<>(libTypesPerAbi.keySet());
      // ABIs and library names are sorted so that the table rows and lists come out in a stable
      // order.
      Collections.sort(abis);

      final String[][] librariesOnAbis = new String[abis.size()][];

      for (int abiIterator = 0; abiIterator < abis.size(); abiIterator++) {
        final String abi = abis.get(abiIterator);

        final List<String> libs = new ArrayList<>(libTypesPerAbi.get(abi));
        Collections.sort(libs);

        final List<String> libsMissing = new ArrayList<>(libNames);
        // The missing list is the union of every ABI's libraries minus this ABI's own.
        libsMissing.removeAll(libs);

        Collections.sort(libsMissing);
        librariesOnAbis[abiIterator] = new String[] { abi, libs.toString(), libsMissing.toString() };
      }

      final String table = FlipTable.of(new String[] { "ABI", "Libs packaged in apk", "Libs missing" }, librariesOnAbis);
      Logger.ENGINE.w("Some libraries are missing from supported ABIs!\n" + table);
    }
  }

  /**
   * Builds a runtime exception with a description that can be used by developer to fix an ABI compatibility
   * inconsistency.
   *
   * @param context the current context
   * @param cause the error raised while loading the native library
   * @return the exception to throw
   */
  public static RuntimeException throwAbiIncompatibilityError(final Context context, final UnsatisfiedLinkError cause) {
    final String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
    final File mainLibBucket = new File(nativeLibraryDir);

    final StringBuilder builder = new StringBuilder(
        "Unable to load Rtcc native library [libRtcc.so] from [" + nativeLibraryDir + "]").append('\n');

    // list() returns null when the folder cannot be listed, and that is shown as "empty". A
    // readable folder with no files prints as "forced by []".
    final String[] members = mainLibBucket.list();
    builder.append("Bucket [").append(mainLibBucket.getName()).append("] is ");
    if (members == null) {
      builder.append("empty");
    } else {
      builder.append("forced by ").append(Arrays.toString(members));
    }

    final File[] libFolders = mainLibBucket.getParentFile().listFiles();

    // Sibling folders are listed only when there is more than one, so a single ABI folder adds
    // nothing.
    if (libFolders != null && libFolders.length > 1) {
      builder.append("\nAvailable ABI buckets: [");

      for (int i = 0; i < libFolders.length; i++) {
        final File libFolder = libFolders[i];
        builder.append(libFolder.getName()).append(" -> ").append(Arrays.toString(libFolder.list()));
        if (i < libFolders.length - 1) {
          builder.append(", ");
        }
      }

      builder.append("]");
    }

    builder.append("\nPlease consider ABI filtering solutions: [packagingOptions], [APK splits] or [abiFilters]");

    // The exception is built and returned, not thrown, so the caller decides where to throw it.
    // initCause keeps the original UnsatisfiedLinkError as its cause.
    final RuntimeException runtimeException = RtccExceptions.newRuntimeException(builder.toString());
    runtimeException.initCause(cause);
    return runtimeException;
  }

}
