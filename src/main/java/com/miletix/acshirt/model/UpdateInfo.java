/*
 * Immutable wrapper for an update reply's data, holding only its Android section.
 */
package com.miletix.acshirt.model;

public class UpdateInfo {
    public final AndroidUpdateInfo android;

    public UpdateInfo(AndroidUpdateInfo android) {
        this.android = android;
    }
}
