/*
 * Wraps one WeChatPayInfo, which ResponseWechatPayOrderInfo carries as its data.
 */
package com.miletix.shopmodule.model;

public class WechatPayPayInfoPOJO {
    public final WeChatPayInfo payinfo;

    public WechatPayPayInfoPOJO(WeChatPayInfo payinfo) {
        this.payinfo = payinfo;
    }
}
