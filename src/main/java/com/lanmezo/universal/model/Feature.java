/*
 * Declares switchable features, each bound to a boolean resource that is read at call time through
 * the given Context, plus a text id used in log and error messages. ensureCompatibility checks
 * combinations of these flags: two of its three checks throw a RuntimeException, while the third
 * only logs a warning.
 */
package com.lanmezo.universal.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.BoolRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.fcm.Fcm;
import com.lanmezo.universal.util.Trace;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum Feature {

    DEEPLINK(R.bool.universal_feature_deeplink, "universal_feature_deeplink"),
    DEEPLINK_SCHEME(R.bool.universal_feature_deeplink_scheme, "universal_feature_deeplink_scheme"),
    DEEPLINK_URI(R.bool.universal_feature_deeplink_uri, "universal_feature_deeplink_uri"),
    LOADING_ACTIVITY(R.bool.universal_feature_loading_activity, "universal_feature_loading_activity"),
    AGENT(R.bool.universal_feature_agent, "universal_feature_agent"),
    AGENT_NOTIFICATIONS(R.bool.universal_feature_agent_notifications, "universal_feature_agent_notifications"),
    AUTO_VERIFY_APP_LINKS(R.bool.universal_feature_auto_verify_app_links, "universal_feature_auto_verify_app_links"),
    FCM(R.bool.universal_feature_fcm, "universal_feature_fcm")
    ;

    private final int resId;

    private final String id;

    Feature(@BoolRes int resId, String id) {
        this.resId = resId;
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Reads the resource on each call without caching, so the result follows whatever boolean the
     * app's resources resolve for resId.
     */
    public boolean isEnabled(@NonNull Context context) {
        return context.getResources().getBoolean(resId);
    }

    /**
     * For example, with FCM disabled this yields "Feature [universal_feature_fcm] is disabled".
     */
    public String message(@NonNull Context context) {
        return String.format("Feature [%s] is %s", id, isEnabled(context)? "enabled" : "disabled");
    }

    public static void ensureCompatibility(@NonNull Context context) {

        getRequestedPermissions(context);

        final boolean fcm = FCM.isEnabled(context);
        final boolean agent = AGENT.isEnabled(context);
        final boolean agentNotifications = AGENT_NOTIFICATIONS.isEnabled(context);

        // Agent without FCM is tolerated and only logged as a warning.
        if(agent && !fcm) {
            Trace.w(AGENT.message(context) + " BUT " + FCM.message(context));
        }
        // Agent notifications require the agent feature; this mismatch throws instead of warning.
        if(!agent && agentNotifications) {
            throw new RuntimeException(AGENT.message(context) + " BUT " + AGENT_NOTIFICATIONS.message(context));
        }
        // TextUtils.isEmpty treats both null and "" as missing, so FCM enabled with no sender id
        // throws.
        if (fcm && TextUtils.isEmpty(Fcm.senderId(context))) {
            throw new RuntimeException(FCM.message(context) + " BUT universal_feature_fcm_sender_id and gcm_defaultSenderId are empty.\n" +
                    "Did you applied the google services plugin?");
        }
    }

    @NonNull
    private static Set<String> getRequestedPermissions(@NonNull Context context) {
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);

            if (info.requestedPermissions != null) {
                final Set<String> result = new HashSet<>(info.requestedPermissions.length);

                Collections.addAll(result, info.requestedPermissions);

                return result;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // skip this
        }
        return Collections.emptySet();
    }
}
