/*
 * Immutable set of WeChat Pay order fields that reaches callers inside WechatPayPayInfoPOJO, which
 * is the data of ResponseWechatPayOrderInfo. Every field is a String except timestamp, which is an
 * int, and toString prints all thirteen fields.
 */
package com.miletix.shopmodule.model;

public class WeChatPayInfo {
    public final String appid;
    public final String mch_id;
    public final String nonce_str;
    public final String prepay_id;
    public final String result_code;
    public final String return_code;
    public final String return_msg;
    public final String sign;
    public final String partnerId;
    public final String packageValue;
    public final String trade_type;
    public final String str;
    /**
     * Because this is an int, any value above Integer.MAX_VALUE cannot be held here.
     */
    public final int timestamp;

    public WeChatPayInfo(String appid, String mch_id, String nonce_str, String prepay_id, String result_code, String return_code, String return_msg, String sign, String partnerId, String packageValue, String trade_type, String str, int timestamp) {
        this.appid = appid;
        this.mch_id = mch_id;
        this.nonce_str = nonce_str;
        this.prepay_id = prepay_id;
        this.result_code = result_code;
        this.return_code = return_code;
        this.return_msg = return_msg;
        this.sign = sign;
        this.partnerId = partnerId;
        this.packageValue = packageValue;
        this.trade_type = trade_type;
        this.str = str;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order, including sign, and wraps each string in single
        // quotes. A null field prints as the text null inside the quotes, so a null appid appears
        // as appid='null'. The timestamp is printed without quotes, for example timestamp=5.
        return "WeChatPayInfo{" +
                "appid='" + appid + '\'' +
                ", mch_id='" + mch_id + '\'' +
                ", nonce_str='" + nonce_str + '\'' +
                ", prepay_id='" + prepay_id + '\'' +
                ", result_code='" + result_code + '\'' +
                ", return_code='" + return_code + '\'' +
                ", return_msg='" + return_msg + '\'' +
                ", sign='" + sign + '\'' +
                ", partnerId='" + partnerId + '\'' +
                ", packageValue='" + packageValue + '\'' +
                ", trade_type='" + trade_type + '\'' +
                ", str='" + str + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
