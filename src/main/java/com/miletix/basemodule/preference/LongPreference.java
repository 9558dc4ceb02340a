/*
 * Wraps one SharedPreferences key holding a long. get falls back to 0, and set writes through
 * apply, which saves asynchronously.
 */
package com.miletix.basemodule.preference;

import android.content.SharedPreferences;

/**
 * One long under one key; 0 while unset.
 */
public class LongPreference {
    private final SharedPreferences preferences;
    private final String key;

    public LongPreference(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key;
    }

    public long get() {
        return preferences.getLong(key, 0);
    }

    public void set(long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
