/*
 * Rewrites an incoming deep link into the app's own URI scheme. The first path segment picks the
 * action and the second supplies an identifier, which is appended as a query parameter. The link's
 * original query is carried over unchanged, and any unsupported or too-short link yields an empty
 * string.
 */
package com.lanmezo.universal.internal.model;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanmezo.universal.R;
import com.lanmezo.universal.util.Environment;

import java.util.List;

public final class Deeplink {

    @NonNull
    public static String parse(Context context, String deeplink) {
        Uri uri = Uri.parse(deeplink);
        String result = "";
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments != null && !pathSegments.isEmpty()) {
            String action = pathSegments.get(0);
            if (action == null) {
                action = "";
            }
            // Actions are matched case-sensitively, so "AppRegister" or "Call" fall through and
            // the result stays "".
            switch (action) {

                case "mobile":
                case "call":
                case "app_webrtc": {
                    if (pathSegments.size() >= 2) {
                        // The identifier is appended after the copied query, so if the original
                        // link already had a "lanmezo" key, the first-occurrence lookup in
                        // Uri.getQueryParameter returns the original value.
                        String lanmezo = getHash(pathSegments);
                        Uri.Builder builder = getBuilder(context, uri, getPath(uri))
                                .appendQueryParameter("lanmezo", lanmezo);
                        result = builder.build().toString();
                    }
                }
                break;
                case "appRegister": {
                    if (pathSegments.size() >= 2) {
                        String hash = getHash(pathSegments);
                        Uri.Builder builder = getBuilder(context, uri, getPath(uri))
                                .appendQueryParameter("mode", "appregister")
                                .appendQueryParameter("token", hash);
                        result = builder.build().toString();
                    }
                }
                break;
            }
        }
        return result;
    }

    /**
     * Callers check size() >= 2 first, since get(1) would throw on a single segment.
     */
    private static String getHash(List<String> pathSegments) {
        return pathSegments.get(1);
    }

    /**
     * The production environment adds no path. Any other environment resolved from the host
     * becomes a one-segment path such as "/" + env.value().
     */
    @Nullable
    private static String getPath(Uri uri) {
        Environment env = Environment.with(uri.getHost());
        return env == Environment.PROD ? null : "/" + env.value();
    }

    /**
     * The scheme comes from a string resource and the authority is fixed at "rtcc". The original
     * query is copied in its encoded form, so it is not encoded a second time.
     */
    private static Uri.Builder getBuilder(Context context, Uri uri, String path) {
        return new Uri.Builder().scheme(context.getString(R.string.universal_feature_deeplink_scheme)).authority("rtcc")
                .path(path).encodedQuery(uri.getEncodedQuery());
    }

}
