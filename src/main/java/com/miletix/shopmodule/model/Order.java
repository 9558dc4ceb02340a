/*
 * Immutable order record holding a user id, an order number, an amount string, a status code and
 * an insert time. It also carries the ordered lines as SimpleOrder entries, a shipping Address, a
 * logistics name and number, and a second list of full Good records.
 */
package com.miletix.shopmodule.model;

import java.util.List;

/**
 * The status constants run 1 to 4 in order of progress.
 */
public class Order {
    /**
     * 未付款
     */
    public static final int STATUS_UNPAID = 1;

    /**
     * 已付款
     */
    public static final int STATUS_PAID = 2;

    /**
     * 已发货
     */
    public static final int STATUS_DELIVERED = 3;

    /**
     * 已收货
     */
    public static final int STATUS_RECEIVED = 4;

    public final int id;
    public final int uid;
    public final String orderid;
    /**
     * Amount is kept as a String, while SimpleOrder prices are ints, so comparing them requires
     * parsing this value first.
     */
    public final String amount;
    /**
     * Expected to hold one of the STATUS_ constants. The constructor accepts any int without
     * checking it.
     */
    public final int status;
    public final String inserttime;
    public final List<SimpleOrder> goods;
    public final Address address;
    public final String logisticsname;
    public final String logisticsnum;
    public final List<Good> goods2;

    public Order(int id, int uid, String orderid, String amount, int status, String inserttime, List<SimpleOrder> goods, Address address, String logisticsname, String logisticsnum, List<Good> goods2) {
        this.id = id;
        this.uid = uid;
        this.orderid = orderid;
        this.amount = amount;
        this.status = status;
        this.inserttime = inserttime;
        this.goods = goods;
        this.address = address;
        this.logisticsname = logisticsname;
        this.logisticsnum = logisticsnum;
        this.goods2 = goods2;
    }
}
