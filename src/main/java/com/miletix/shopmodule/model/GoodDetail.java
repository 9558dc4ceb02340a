/*
 * Carries the same fields as Good except for type. ResponseSingleGood returns one of these, while
 * ResponseAllGoods returns Good entries that each hold a single type string.
 */
package com.miletix.shopmodule.model;

import java.util.List;

/**
 * Good bean with type as array.
 */
public class GoodDetail {
    public final int id;
    public final String gname;
    public final List<String> gimg;
    public final int price;
    public final int num;
    public final String describe;
    public final String updatetime;
    public final String inserttime;
    public final int status;
    /**
     * Each TypePOJO wraps one type string, and the list reference is stored exactly as passed in.
     */
    public final List<TypePOJO> type;

    public GoodDetail(int id, String gname, List<String> gimg, int price, int num, String describe, String updatetime, String inserttime, int status, List<TypePOJO> type) {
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
