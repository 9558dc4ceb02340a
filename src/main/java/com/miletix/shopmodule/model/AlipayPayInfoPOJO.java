/*
 * Wraps one payinfo string, which ResponseAlipayOrderInfo carries as its data.
 */
package com.miletix.shopmodule.model;

public class AlipayPayInfoPOJO {
    public final String payinfo;

    public AlipayPayInfoPOJO(String payinfo) {
        this.payinfo = payinfo;
    }
}
