/*
 * Named input formats, each a compiled regular expression plus whether null is acceptable, which
 * isValid checks a value against.
 */
package net.midanex.sdk.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.regex.Pattern;

public enum  Input {
    APP_ID("[a-zA-Z0-9]{0,128}"),
    UID("[^&\"#%?, ]{3,128}"),
    DISPLAY_NAME("[^\"'<>:]{0,128}", true),
    TOKEN("[a-fA-F0-9]{0,128}"),
    PIN("[0-9]{6}"),
    SUFFIX("[a-zA-Z0-9]{1,128}"),
    MPID("[a-zA-Z0-9]{30}"),
    HASH("[a-fA-F0-9]{40}", true)
    ;

    @NonNull public final Pattern pattern;
    private final boolean nullable;

    Input(final String pattern) {
        this.pattern = Pattern.compile(pattern);
        this.nullable = false;
    }

    Input(final String pattern, final boolean nullable) {
        this.pattern = Pattern.compile(pattern);
        this.nullable = nullable;
    }

    /**
     * Null yields the nullable flag, so only DISPLAY_NAME and HASH accept it; other values must
     * match the whole pattern, so PIN accepts exactly six digits.
     */
    public boolean isValid(@Nullable final String input) {
        return input == null ? this.nullable : this.pattern.matcher(input).matches();
    }

    @Override
    public String toString() {
        return this.pattern.toString();
    }
}
