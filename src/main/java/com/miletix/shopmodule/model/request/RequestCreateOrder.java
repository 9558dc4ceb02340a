/*
 * Create-order request body holding the order lines and a pay type. The pay type is meant to be
 * one of the two constants, but the constructor does not check it.
 */
package com.miletix.shopmodule.model.request;

import com.miletix.shopmodule.model.SimpleOrder;

import java.util.List;

public class RequestCreateOrder {
    public static final String PAYTYPE_WXPAY = "wxpay";
    public static final String PAYTYPE_ALIPAY = "alipay";

    public final List<SimpleOrder> data;
    public final String paytype;

    public RequestCreateOrder(List<SimpleOrder> data, String paytype) {
        this.data = data;
        this.paytype = paytype;
    }
}
