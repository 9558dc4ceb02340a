/*
 * Cart update request with the same id, uid, gid, num and type fields as CartItem, but without the
 * embedded Good.
 */
package com.miletix.shopmodule.model.request;

public class RequestUpdateCartItem {
    public final int id;
    public final int uid;
    public final int gid;
    public final int num;
    public final String type;

    public RequestUpdateCartItem(int id, int uid, int gid, int num, String type) {
        this.id = id;
        this.uid = uid;
        this.gid = gid;
        this.num = num;
        this.type = type;
    }
}
