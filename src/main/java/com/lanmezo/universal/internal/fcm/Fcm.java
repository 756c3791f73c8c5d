/*
 * Persists the push-messaging registration token and a sync timestamp in one private preferences
 * file, and can delete the Firebase instance identity. Token changes go through onTokenRefresh,
 * which stores a changed token and clears the sync mark in the same edit. isSync therefore stays
 * false until sync is called for the current token. An empty token wipes both values.
 */
package com.lanmezo.universal.internal.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lanmezo.universal.R;
import com.lanmezo.universal.util.Trace;

import java.io.IOException;

public final class Fcm {

    private static final String SHARED_PREFERENCES_NAME = "universal_fcm";

    private static final String KEY_TOKEN = "token";
    private static final String KEY_SYNC = "sync";

    @Nullable
    public static String senderId(@NonNull final Context context) {
        return context.getString(R.string.universal_feature_fcm_sender_id);
    }

    private static SharedPreferences getSharedPreferences(@NonNull final Context context) {
        // The application context is used so that every caller opens the same preferences file,
        // whatever context it passes in.
        return context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void setToken(@NonNull final Context context, final String token) {
        // The sync timestamp is removed in the same edit as the token write. isSync then reads
        // false until sync is called again for the new token.
        getSharedPreferences(context).edit()
                .putString(KEY_TOKEN, token).remove(KEY_SYNC).apply();
    }

    public static String getToken(@NonNull final Context context) {
        return getSharedPreferences(context).getString(KEY_TOKEN,null);
    }

    public static void sync(@NonNull final Context context) {
        getSharedPreferences(context).edit().putLong(KEY_SYNC,System.currentTimeMillis()).apply();
    }

    public static boolean isSync(@NonNull final Context context) {
        // A missing timestamp reads as 0, so only a recorded sync returns true.
        return getSharedPreferences(context).getLong(KEY_SYNC,0) > 0;
    }

    public static void invalidate(@NonNull final Context context) {
        // Drops the token and the sync mark together.
        getSharedPreferences(context).edit().clear().apply();
    }

    @WorkerThread
    public static void delete(@NonNull final Context context) {
        // These are blocking network calls, hence @WorkerThread. An IOException is logged and
        // never reaches the caller.
        try {
            final FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
            // The token for this sender is revoked before the whole instance id is deleted.
            instanceId.deleteToken(senderId(context), FirebaseMessaging.INSTANCE_ID_SCOPE);
            instanceId.deleteInstanceId();
        }
        catch(IOException e) {
            Trace.e(e);
        }
    }

    /**
     * Returns true only for a non-empty token that differs from the stored one. Example: stored
     * "a" and token "b" stores "b" and returns true. Token "a" again returns false. A null or ""
     * token clears the store and returns false.
     */
    static boolean onTokenRefresh(@NonNull final Context context, @Nullable final String token) {
        boolean isNew = false;
        if(TextUtils.isEmpty(token)) {
            invalidate(context);
        }
        else if(!token.equals(getToken(context))) {
            setToken(context,token);
            isNew = true;
        }
        return isNew;
    }

}
