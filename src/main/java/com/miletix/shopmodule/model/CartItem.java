/*
 * Immutable cart entry that links a user id and a goods id with a quantity and a type string, and
 * also carries the full Good it refers to.
 */
package com.miletix.shopmodule.model;

public class CartItem {
    public final int id;
    public final int uid;
    public final int gid;
    public final int num;
    public final String type;
    public final Good goods;

    public CartItem(int id, int uid, int gid, int num, String type, Good goods) {
        this.id = id;
        this.uid = uid;
        this.gid = gid;
        this.num = num;
        this.type = type;
        this.goods = goods;
    }
}
