/*
 * Keeps per-call request flags, share-screen flags, last known locations, the screencast profile
 * and a pending proposition as entries in the Bundle returned by call.parameters().extras(), so
 * the state travels with the Call object. Each value has its own private key constant and a
 * set/get or set/is pair. Readers fall back to false, null or a default profile when a key is
 * absent. For a pending screencast, location or proposition request, callers set it, test it
 * later, and call the matching remove method once it is handled; nothing in this class clears
 * entries on its own.
 */
package com.lanmezo.universal.internal.util;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanmezo.universal.internal.proposition.Proposition;

import net.midanex.sdk.Call;
import net.midanex.sdk.ScreenshareModule;

public final class CallParameters {

   private CallParameters() {
   }

   /**
    * All key strings are distinct, so no two accessors share an entry in the extras Bundle.
    */
   private static final String LAST_LOCAL_LOCATION = "LAST_LOCAL_LOCATION";
   private static final String LAST_REMOTE_LOCATION = "LAST_REMOTE_LOCATION";
   private static final String LOCATION_PENDING_REQUEST = "LOCATION_PENDING_REQUEST";
   private static final String SCREENCAST_PENDING_REQUEST = "SCREENCAST_PENDING_REQUEST";
   private static final String SHARE_PICTURE_GALLERY_DISPLAYED = "SHARE_PICTURE_GALLERY_DISPLAYED";
   private static final String SHARE_VIDEO_GALLERY_DISPLAYED = "SHARE_VIDEO_GALLERY_DISPLAYED";
   private static final String SHARE_VIEW_FINDER_DISPLAYED = "SHARE_VIEW_FINDER_DISPLAYED";
   private static final String SHARE_PROMPT_DISPLAYED = "SHARE_PROMPT_DISPLAYED";

   private static final String SCREENCAST_PROFILE = "SCREENCAST_PROFILE";
   private static final String PROPOSITION = "PROPOSITION";

   private static final String SHOW_COLLIMATOR = "SHOW_COLLIMATOR";
   public static void setPendingScreencastRequest (@NonNull Call call) {
      extras(call).putBoolean(SCREENCAST_PENDING_REQUEST, true);
   }

   /**
    * Every accessor below reads and writes through this method, so all the state lives in the
    * call's extras Bundle.
    */
   @NonNull private static Bundle extras (@NonNull Call call) {
      return call.parameters().extras();
   }

   public static boolean isPendingScreencastRequest (@NonNull Call call) {
      return extras(call).getBoolean(SCREENCAST_PENDING_REQUEST, false);
   }

   /**
    * Removes the key instead of storing false; isPendingScreencastRequest reports false either
    * way.
    */
   public static void removePendingScreencastRequest (@NonNull Call call) {
      extras(call).remove(SCREENCAST_PENDING_REQUEST);
   }

   public static void setPendingLocationRequest (@NonNull Call call) {
      extras(call).putBoolean(LOCATION_PENDING_REQUEST, true);
   }

   public static boolean isPendingLocationRequest (@NonNull Call call) {
      return extras(call).getBoolean(LOCATION_PENDING_REQUEST, false);
   }

   public static void removePendingLocationRequest (@NonNull Call call) {
      extras(call).remove(LOCATION_PENDING_REQUEST);
   }

   /**
    * Overwrites any earlier location; getLastLocalLocation returns null until this has been called
    * for the call.
    */
   public static void setLastLocalLocation (@NonNull Call call, @NonNull String location) {
      extras(call).putString(LAST_LOCAL_LOCATION, location);
   }

   @Nullable public static String getLastLocalLocation (@NonNull Call call) {
      return extras(call).getString(LAST_LOCAL_LOCATION, null);
   }

   public static void setLastRemoteLocation (@NonNull Call call, @NonNull String location) {
      extras(call).putString(LAST_REMOTE_LOCATION, location);
   }

   @Nullable public static String getLastRemoteLocation (@NonNull Call call) {
      return extras(call).getString(LAST_REMOTE_LOCATION, null);
   }

   /**
    * Unlike the pending flags, the share display flags are cleared by storing false, since they
    * have no remove method.
    */
   public static void setSharePromptDisplayed (@NonNull Call call, boolean value) {
      extras(call).putBoolean(SHARE_PROMPT_DISPLAYED, value);
   }

   public static boolean isSharePromptDisplayed (@NonNull Call call) {
      return extras(call).getBoolean(SHARE_PROMPT_DISPLAYED, false);
   }

   public static void setSharePictureGalleryDisplayed (@NonNull Call call, boolean value) {
      extras(call).putBoolean(SHARE_PICTURE_GALLERY_DISPLAYED, value);
   }

   public static boolean isSharePictureGalleryDisplayed (@NonNull Call call) {
      return extras(call).getBoolean(SHARE_PICTURE_GALLERY_DISPLAYED, false);
   }

   public static void setShareVideoGalleryDisplayed (@NonNull Call call, boolean value) {
      extras(call).putBoolean(SHARE_VIDEO_GALLERY_DISPLAYED, value);
   }

   public static boolean isShareVideoGalleryDisplayed (@NonNull Call call) {
      return extras(call).getBoolean(SHARE_VIDEO_GALLERY_DISPLAYED, false);
   }

   public static void setShareViewFinderDisplayed (@NonNull Call call, boolean value) {
      extras(call).putBoolean(SHARE_VIEW_FINDER_DISPLAYED, value);
   }

   public static boolean isShareViewFinderDisplayed (@NonNull Call call) {
      return extras(call).getBoolean(SHARE_VIEW_FINDER_DISPLAYED, false);
   }

   /**
    * Stored as a Serializable; getScreencastProfile casts the stored object back to
    * ScreenshareModule.Profile.
    */
   public static void setScreencastProfile (@NonNull Call call, ScreenshareModule.Profile value) {
      extras(call).putSerializable(SCREENCAST_PROFILE, value);
   }

   /**
    * A missing key, or a null stored by setScreencastProfile, yields
    * Call.Parameters.DEFAULT_SHARE_PROFILE instead.
    */
   @Nullable public static ScreenshareModule.Profile getScreencastProfile (@NonNull Call call) {
      ScreenshareModule.Profile profile = (ScreenshareModule.Profile) extras(call).get(SCREENCAST_PROFILE);
      return profile == null ? Call.Parameters.DEFAULT_SHARE_PROFILE : profile;
   }

   public static void setPendingProposition (@NonNull Call call, Proposition value) {
      extras(call).putParcelable(PROPOSITION, value);
   }

   @Nullable public static Proposition getPendingProposition (@NonNull Call call) {
      return (Proposition) extras(call).getParcelable(PROPOSITION);
   }

   /**
    * Tests whether the key is present, not its value, so a proposition stored as null still counts
    * as pending until removePendingProposition runs.
    */
   public static boolean isPendingProposition (@NonNull Call call) {
      return extras(call).containsKey(PROPOSITION);
   }

   public static void removePendingProposition (@NonNull Call call) {
      extras(call).remove(PROPOSITION);
   }

   public static void setShowCollimator(@NonNull Call call, boolean value) {
      extras(call).putBoolean(SHOW_COLLIMATOR, value);
   }

   /**
    * Bundle.getBoolean without a default returns false when the collimator flag was never set.
    */
   @Nullable public static boolean getShowCollimator (@NonNull Call call) {
      return extras(call).getBoolean(SHOW_COLLIMATOR);
   }
}
