/*
 * Builds a JSON description of the running app, OS and device, and offers standalone readers for
 * the app's label, version name and version code. get fills three nested objects (os, app and
 * hardware), adds a version sub-object to os and app, and returns the outer object even if
 * building stops part way.
 */
package com.lanmezo.universal.internal.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.lanmezo.universal.util.Trace;

import org.json.JSONException;
import org.json.JSONObject;

public final class Properties {

   private Properties () {
   }

   /**
    * The "name" key appears in four different objects (app, app version, OS, OS version), so the
    * entries never collide.
    */
   private final static String KEY_APP = "app";
   private final static String KEY_APP_NAME = "name";
   private final static String KEY_APP_VERSION = "version";
   private final static String KEY_APP_VERSION_NAME = "name";
   private final static String KEY_APP_VERSION_CODE = "code";
   private final static String KEY_APP_PACKAGE_NAME = "packagename";

   private final static String KEY_OS = "os";
   private final static String KEY_OS_NAME = "name";
   private final static String KEY_OS_VERSION = "version";
   private final static String KEY_OS_VERSION_NAME = "name";
   private final static String KEY_OS_VERSION_CODE = "code";

   private final static String KEY_HARDWARE = "hardware";
   private final static String KEY_HARDWARE_MANUFACTURER = "manufacturer";
   private final static String KEY_HARDWARE_BRAND = "brand";
   private final static String KEY_HARDWARE_MODEL = "model";

   public static JSONObject get(@NonNull Context context) {
      JSONObject properties = new JSONObject();

      // The result looks like os {name "android", version {name release, code SDK level}}, app
      // {name, version {name, code}, packagename}, hardware {manufacturer, brand, model}.
      JSONObject os = new JSONObject();
      JSONObject osVersion = new JSONObject();

      JSONObject app = new JSONObject();
      JSONObject appVersion = new JSONObject();

      JSONObject hardware = new JSONObject();

      try {
         os.put(KEY_OS_NAME, "android");
         osVersion.put(KEY_OS_VERSION_NAME, Build.VERSION.RELEASE);
         osVersion.put(KEY_OS_VERSION_CODE, Build.VERSION.SDK_INT);
         os.put(KEY_OS_VERSION, osVersion);
         // Each section is attached only after it is filled, so a JSONException part way leaves
         // earlier sections complete and later ones absent; the error is only logged.
         properties.put(KEY_OS, os);
         app.put(KEY_APP_NAME, appName(context));
         appVersion.put(KEY_APP_VERSION_NAME, appVersionName(context));
         appVersion.put(KEY_APP_VERSION_CODE,  appVersionCode(context));
         app.put(KEY_APP_VERSION, appVersion);
         app.put(KEY_APP_PACKAGE_NAME, context.getPackageName());
         properties.put(KEY_APP, app);
         hardware.put(KEY_HARDWARE_MANUFACTURER, Build.MANUFACTURER);
         hardware.put(KEY_HARDWARE_BRAND, Build.BRAND);
         hardware.put(KEY_HARDWARE_MODEL, Build.MODEL);
         properties.put(KEY_HARDWARE, hardware);
      } catch (JSONException e) {
         Trace.e(e);
      }

      return properties;
   }

   /**
    * Returns 0 when the package lookup throws, for example PackageManager.NameNotFoundException;
    * the failure is only logged.
    */
   public static int appVersionCode(@NonNull Context context) {
      int version = 0;
      String packageName = context.getPackageName();
      try {
         version = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
      } catch (Exception e) {
         Log.w("PackageManager", "Failed to get version code.", e);
      }
      return version;
   }


   /**
    * Returns "?" only when the lookup throws; a package that sets no version name yields null.
    */
   public static String appVersionName(@NonNull Context context) {
      String version = "?";
      String packageName = context.getPackageName();
      try {
         version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
      } catch (Exception e) {
         Log.w("PackageManager", "Failed to get version number.", e);
      }
      return version;
   }

   /**
    * Resolves the application label through the PackageManager; unlike the two version readers,
    * this method lets any exception propagate.
    */
   public static String appName (@NonNull Context context) {
      ApplicationInfo applicationInfo = context.getApplicationInfo();
      return applicationInfo.loadLabel(context.getPackageManager()).toString();
   }
}
