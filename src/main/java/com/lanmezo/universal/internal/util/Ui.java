/*
 * Stateless Android UI helpers: tinting drawables, showing and hiding the soft keyboard, keeping
 * the screen on, pinning or releasing orientation, checking overlay permission, converting dp to
 * px, and decoding downsampled thumbnails. extractThumbnail relies on calculateInSampleSize; the
 * other methods work independently.
 */
package com.lanmezo.universal.internal.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.lanmezo.universal.util.Util;

import java.io.File;

public final class Ui {

   public static Drawable getColoredDrawable (Context context, int whiteDrawableId, int color) {
      Drawable icon = context.getResources().getDrawable(whiteDrawableId);
      // Multiplies each RGB channel by the matching channel of color divided by 255 and adds
      // nothing, so with 0xFF8000 a white pixel becomes (255, 128, 0) and a black pixel stays
      // black.
      LightingColorFilter cf = new LightingColorFilter(color, 0x00000000);
      if (icon != null) {
         // mutate is required to avoid sharing the color filter with other drawables of the same resource
         icon.mutate().setColorFilter(cf);
      }
      return icon;
   }

   public static void hideSoftKeyboard(Context context, View view) {
      final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
      // Needs the view's window token, so the view must be attached to a window; flag 0 hides the
      // keyboard however it was shown.
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
   }

   public static void showSoftKeyboard(View view) {
      Configuration  configuration = view.getContext().getResources().getConfiguration();
      // Asks for the soft keyboard only when no hardware keyboard is exposed; SHOW_IMPLICIT marks
      // the request as not made explicitly by the user.
      if (configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
         InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
         imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
      }
   }

   public static void setKeepScreenOn(Window window, boolean keepScreenOn) {
      if (window != null) {
         if (keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
         } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
         }
      }
   }

   public static boolean isLargeScreen(Context context) {
      // Masks out the size bits of screenLayout; both LARGE and XLARGE pass because the size
      // constants grow with screen size.
      int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
      return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
   }

   public static void lockOrientation(Activity activity, int orientation) {
      activity.setRequestedOrientation(orientation);
   }

   public static void lockOrientation(Activity fragmentActivity) {
      // KITKAT and later can lock the current orientation directly; older versions must derive the
      // concrete orientation constant from rotation and screen shape.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
         fragmentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
      } else {
         Display display = fragmentActivity.getWindowManager().getDefaultDisplay();
         int rotation = display.getRotation();
         DisplayMetrics displayMetrics = new DisplayMetrics();
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Real metrics include the system bars, so the width and height comparison reflects
            // the whole physical screen.
            display.getRealMetrics(displayMetrics);
         } else {
            display.getMetrics(displayMetrics);
         }

         int currentOrientation;

         // True on devices whose natural orientation is landscape. A 1280x800 tablet at ROTATION_0
         // takes this branch and locks LANDSCAPE; a 1920x1080 phone at ROTATION_90 takes the else
         // branch and also locks LANDSCAPE.
         if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && displayMetrics.widthPixels > displayMetrics.heightPixels ||
               (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) && displayMetrics.widthPixels <= displayMetrics.heightPixels) {
            // Natural-landscape mapping: 0 is landscape, 90 is reverse portrait, 180 is reverse
            // landscape, and 270 is portrait.
            if (rotation == Surface.ROTATION_0) {
               currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (rotation == Surface.ROTATION_90) {
               currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            } else if (rotation == Surface.ROTATION_180) {
               currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else {
               currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
         } else {
            // Natural-portrait mapping: 0 is portrait, 90 is landscape, 180 is reverse portrait,
            // and 270 is reverse landscape.
            if (rotation == Surface.ROTATION_0) {
               currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if (rotation == Surface.ROTATION_90) {
               currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (rotation == Surface.ROTATION_180) {
               currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            } else {
               currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
         }
         fragmentActivity.setRequestedOrientation(currentOrientation);
      }
   }

   public static void unlockOrientation(Activity activity) {
      // UNSPECIFIED lets the system choose the orientation again, which undoes either
      // lockOrientation overload.
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
   }

   public static void requestOrientation(Activity activity, int orientation) {
      activity.setRequestedOrientation(orientation);
   }

   @SuppressLint("NewApi")
   public static boolean canDrawOverlays (Context context) {
      // Settings.canDrawOverlays reflects the user's overlay toggle; the fallback checks whether
      // SYSTEM_ALERT_WINDOW is granted to this package.
      if (Util.hasMarshmallow()) {
         return Settings.canDrawOverlays(context);
      } else {
         return context.getPackageManager().checkPermission("android.permission.SYSTEM_ALERT_WINDOW", context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
      }
   }

   public static float dp2px(float dp, android.content.res.Resources res)
   {
      // Scales by densityDpi over the 160 dpi baseline: at 480 dpi the factor is 3, so 16 dp gives
      // 48 px; px2dp divides by the same factor.
      return ( dp * ( (float)res.getDisplayMetrics().densityDpi / 160f ) );
   }

   public static float px2dp(float px, android.content.res.Resources res)
   {
      return ( px / ( (float)res.getDisplayMetrics().densityDpi / 160f ) );
   }

   /**
    * Returns the largest power of two that keeps both decoded sides at least the requested size.
    * Example: a 4000x3000 image with 500x500 requested gives halves of 2000x1500; the loop passes
    * at 1 and 2, and at 4 the height check (375) fails, so it returns 4 and the image decodes to
    * 1000x750.
    */
   public static int calculateInSampleSize (@NonNull BitmapFactory.Options options, int reqWidth, int reqHeight) {
      final int height = options.outHeight;
      final int width = options.outWidth;
      int inSampleSize = 1;

      if (height > reqHeight || width > reqWidth) {

         final int halfHeight = height / 2;
         final int halfWidth = width / 2;

         // Calculate the largest inSampleSize value that is a power of 2 and keeps both
         // height and width larger than the requested height and width.
         while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
         }
      }

      return inSampleSize;
   }

   @WorkerThread @Nullable
   public static Bitmap extractThumbnail(File mediaFile, int width, int height) {
      Bitmap bitmap = null;

      try {
         final BitmapFactory.Options options = new BitmapFactory.Options();
         options.inMutable = false;
         options.inPreferredConfig = Bitmap.Config.RGB_565;
         // The first decode only fills outWidth and outHeight without allocating pixels, so the
         // sample size is known before the real decode; RGB_565 uses two bytes per pixel and has
         // no alpha.
         options.inJustDecodeBounds = true;
         BitmapFactory.decodeFile(mediaFile.getPath(), options);
         options.inSampleSize = calculateInSampleSize(options, width, height);
         options.inJustDecodeBounds = false;
         // The bitmap is reduced by a power of two, not scaled to width by height, and stays null
         // if decoding fails or throws.
         bitmap = BitmapFactory.decodeFile(mediaFile.getPath(), options);
      } catch (Exception error) {
         // ignore
      }
      return bitmap;
   }

   public static void enableJumpcutRotationAnimation (Window window) {
      // rotationAnimation exists only from JELLY_BEAN_MR2; setAttributes is the call that applies
      // the changed params to the window.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
         final WindowManager.LayoutParams attributes = window.getAttributes();
         attributes.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
         window.setAttributes(attributes);
      }
   }

}
