/*
 * Immutable goods record with a name, an image list, an int price, a num count, a description, two
 * time strings, an int status and one type string.
 */
package com.miletix.shopmodule.model;

import java.util.List;

public class Good {
    public final int id;
    public final String gname;
    /**
     * The list reference is stored exactly as passed in. Any later change to that list shows
     * through this object.
     */
    public final List<String> gimg;
    public final int price;
    public final int num;
    public final String describe;
    public final String updatetime;
    public final String inserttime;
    public final int status;
    public final String type;

    public Good(int id, String gname, List<String> gimg, int price, int num, String describe, String updatetime, String inserttime, int status, String type) {
        this.id = id;
        this.gname = gname;
        this.gimg = gimg;
        this.price = price;
        this.num = num;
        this.describe = describe;
        this.updatetime = updatetime;
        this.inserttime = inserttime;
        this.status = status;
        this.type = type;
    }
}
