/*
 * Wraps one SharedPreferences key holding a string. Writes go through apply. Storing null with
 * putString removes the key, so set(null) makes isSet false, just as delete does.
 */
package com.miletix.basemodule.preference;

import android.content.SharedPreferences;

/**
 * One string under one key; null while unset.
 */
public class StringPreference {
    private final SharedPreferences preferences;
    private final String key;

    public StringPreference(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key;
    }

    public String get() {
        return preferences.getString(key, null);
    }

    public void set(String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean isSet() {
        return preferences.contains(key);
    }

    public void delete() {
        preferences.edit().remove(key).apply();
    }
}
