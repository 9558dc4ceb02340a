/*
 * Static lock state shared across the app. SettingsActivity shows its lock notice only when
 * address equals the saved device and locked is true.
 */
package com.miletix.acshirt.model.repo;

public class DeviceLockRepo {
    public static String address = "";
    public static boolean locked = false;
}
