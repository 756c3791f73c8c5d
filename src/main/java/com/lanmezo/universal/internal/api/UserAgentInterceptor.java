/*
 * Adds a fixed User-Agent header to every OkHttp request, built once per instance from three
 * constant versions and the device SDK level. The header is reduced to printable ASCII before it
 * is sent.
 */
package com.lanmezo.universal.internal.api;

import android.os.Build;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Response;

import okio.Buffer;

/**
 * OkHttp interceptor for setting "User-Agent" header with specific syntax (described below).
 */
public class UserAgentInterceptor implements Interceptor {

    /**
     * <pre>
     * User-Agent: Universal/&lt;version&gt; Rtcc/&lt;version&gt; Mucl/&lt;version&gt; Android/&lt;version&gt;
     * </pre>
     */
    private final String userAgent;

    public UserAgentInterceptor() {
        // Locale.US keeps the numbers as ASCII digits on any device locale; for example, SDK level
        // 28 ends the string with "Android/28".
        userAgent = String.format(
                Locale.US,
                "Universal/%s Rtcc/%s Mucl/%d Android/%d",
                "3.11.0",
                "1.12.0",
                1158,
                Build.VERSION.SDK_INT
        );
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        // header() replaces any User-Agent already on the request instead of adding a second one.
        Response response = chain.proceed(
                chain.request()
                        .newBuilder()
                        .header("User-Agent", toHumanReadableAscii(userAgent))
                        .build()
        );
        return response;
    }

    /**
     * Replaces every character outside printable ASCII with '?'.
     */
    private static String toHumanReadableAscii(String s) {
        // Returns s as it is when every code point is in 0x20 to 0x7e. Otherwise it copies the
        // prefix and rewrites the rest, so each whole code point outside that range, including a
        // surrogate pair, becomes a single '?'.
        int n = s.length();
        for (int i = 0, c; i < n; i += Character.charCount(c)) {
            c = s.codePointAt(i);
            if (c > 0x1f && c < 0x7f) continue;

            Buffer buffer = new Buffer();
            buffer.writeUtf8(s, 0, i);
            for (int j = i; j < n; j += Character.charCount(c)) {
                c = s.codePointAt(j);
                buffer.writeUtf8CodePoint(c > 0x1f && c < 0x7f ? c : '?');
            }
            return buffer.readUtf8();
        }
        return s;
    }
}
