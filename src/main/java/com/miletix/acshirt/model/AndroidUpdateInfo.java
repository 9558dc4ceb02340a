/*
 * Immutable holder for the Android part of an update reply: a version code, a force flag, a
 * download url and change text. SettingsActivity compares the version with its own build and shows
 * the url and explain.
 */
package com.miletix.acshirt.model;

public class AndroidUpdateInfo {
    public final int version;
    public final boolean force;
    public final String url;
    public final String explain;

    public AndroidUpdateInfo(int version, boolean force, String url, String explain) {
        this.version = version;
        this.force = force;
        this.url = url;
        this.explain = explain;
    }

    @Override
    public String toString() {
        return "AndroidUpdateInfo{" +
                "version=" + version +
                ", force=" + force +
                ", url='" + url + '\'' +
                ", explain='" + explain + '\'' +
                '}';
    }
}
