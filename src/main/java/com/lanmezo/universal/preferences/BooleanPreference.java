/*
 * Wraps one SharedPreferences boolean so that callers read and write it without repeating its key
 * or default.
 */
package com.lanmezo.universal.preferences;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * A boolean stored under one key of a SharedPreferences file.
 */
public class BooleanPreference {
    private final SharedPreferences preferences;
    private final String key;
    private final boolean defaultValue;

    public BooleanPreference(@NonNull SharedPreferences preferences, @NonNull String key, boolean defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public boolean get() {
        // Gives defaultValue while the key has never been written.
        return preferences.getBoolean(key, defaultValue);
    }

    public void set(boolean value) {
        // apply() writes to disk in the background, but get() sees the new value at once.
        preferences.edit().putBoolean(key, value).apply();
    }
}
