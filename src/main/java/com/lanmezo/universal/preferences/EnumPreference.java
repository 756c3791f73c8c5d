package com.lanmezo.universal.preferences;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * An enum constant stored by name under one key of a SharedPreferences file; a missing or unknown
 * name reads as the default value.
 */
public class EnumPreference<T extends Enum<T>> {
    private final SharedPreferences preferences;
    private final Class<T> type;
    private final String key;
    @Nullable
    private final T defaultValue;

    /**
     * type must be T's enum class, because get() looks stored names up in it.
     */
    public EnumPreference(@NonNull SharedPreferences preferences, @NonNull Class<T> type, @NonNull String key, @Nullable T defaultValue) {
        this.preferences = preferences;
        this.type = type;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Nullable
    public T get() {
        // getString throws ClassCastException if another type was stored under this key.
        final String name = preferences.getString(key, null);
        if (name != null) {
            try {
                // The lookup is case sensitive and matches name(), which is what set() stores.
                return Enum.valueOf(type, name);
            } catch (IllegalArgumentException e) {
                // A constant renamed or removed since it was stored.
            }
        }
        return defaultValue;
    }

    /**
     * Null removes the stored value, so get() gives the default again.
     */
    public void set(@Nullable T value) {
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value.name()).apply();
        }
    }
}
