package com.lanmezo.universal.internal.api;

import android.support.annotation.NonNull;

import java.util.Locale;

public final class Headers {

    /**
     * The header that carries {@link Authorization} values.
     */
    public static final String AUTHORIZATION = "Authorization";

    private Headers() {
    }

    /**
     * The authorization schemes; each value fills its format with the given strings, in order.
     */
    public enum Authorization {
        TOKEN("Token %s"),
        TOKEN_AND_LOGIN("Token %s; login=%s"),
        REFERENCE("Reference %s"),
        BEARER_REFERENCE("Bearer %s"),
        API_KEY("ApiKey %s");

        private final String format;

        Authorization(String format) {
            this.format = format;
        }

        @NonNull
        public String with(String... values) {
            return String.format(Locale.US, format, (Object[]) values);
        }
    }
}
