/*
 * One order line holding a goods id, a quantity, a type string and an int unit price.
 * SimpleOrdersRepo totals these lines.
 */
package com.miletix.shopmodule.model;

public class SimpleOrder {
    public final int gid;
    public final int num;
    public final String type;
    public final int price;

    public SimpleOrder(int gid, int num, String type, int price) {
        this.gid = gid;
        this.num = num;
        this.type = type;
        this.price = price;
    }
}
