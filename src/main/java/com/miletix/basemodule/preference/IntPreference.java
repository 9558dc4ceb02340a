/*
 * Wraps one SharedPreferences key holding an int. get reads it with 0 as the default, and set
 * writes through apply, which saves asynchronously.
 */
package com.miletix.basemodule.preference;

import android.content.SharedPreferences;

/**
 * One int under one key; 0 while unset.
 */
public class IntPreference {
    private final SharedPreferences preferences;
    private final String key;

    public IntPreference(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key;
    }

    public int get() {
        return preferences.getInt(key, 0);
    }

    public void set(int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
