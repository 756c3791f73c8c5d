/*
 * Works out a deployment environment from a configuration's environment field or path. It returns
 * the first constant whose value appears in that text as a whole word, and PROD otherwise.
 */
package com.lanmezo.universal.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanmezo.universal.model.Configuration;

import java.util.regex.Pattern;

public enum Environment {
    PROD("prod"),
    PPR("ppr"),
    QUALIF("qualif"),
    DEV("dev"),
    NEXT("next"),
    ;

    /**
     * Compiled lazily on first lookup and then reused.
     */
    private Pattern pattern;

    @NonNull
    private final String value;

    Environment(@NonNull String value) {
        this.value = value;
    }

    @NonNull
    public String value() {
        return value;
    }

    private boolean find(String path) {
        // Word boundaries mean "api-qualif-eu" matches QUALIF, but "api_dev" does not match DEV,
        // because "_" counts as a word character.
        if (pattern == null) pattern = Pattern.compile("\\b" + value + "\\b");
        return pattern.matcher(path).find();
    }

    @NonNull
    public static Environment with(@Nullable String path) {
        // Constants are tried in declaration order, so a path containing both "prod" and "dev"
        // yields PROD.
        if (path != null && !path.isEmpty())
            for (Environment env : values())
                if (env.find(path))
                    return env;

        return PROD;
    }

    @NonNull
    public static Environment with(@Nullable Configuration configuration) {
        if (configuration == null) return PROD;

        // A non-empty envLiveSight wins over the path.
        if (!TextUtils.isEmpty(configuration.envLiveSight()))
            return with(configuration.envLiveSight());
        else
            return with(configuration.path());
    }
}
