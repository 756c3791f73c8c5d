/*
 * Sends a notification's count and content-info text to setSubText on Android N and later, and to
 * the older setNumber and setContentInfo fields before that.
 */
package com.lanmezo.universal.internal.util;

import android.os.Build;
import android.support.v4.app.NotificationCompat;

public final class NotificationBuilderCompat {

   private NotificationBuilderCompat () {
   }

   /**
    * On N and later both helpers write the subtext, so calling both on one builder keeps only the
    * later value.
    */
   public static void setNumber (NotificationCompat.Builder builder, int number) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
         builder.setSubText(String.valueOf(number));
      } else {
         builder.setNumber(number);
      }
   }

   public static void setContentInfo (NotificationCompat.Builder builder, CharSequence contentInfo) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
         builder.setSubText(contentInfo);
      } else {
         builder.setContentInfo(contentInfo);
      }
   }
}
