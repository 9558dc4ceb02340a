/*
 * Immutable payload holding one flag that says whether a device is blocked.
 */
package com.miletix.acshirt.model;

public class BlockInfo {
    public final boolean blocked;

    public BlockInfo(boolean blocked) {
        this.blocked = blocked;
    }
}
