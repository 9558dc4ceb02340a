/*
 * Response that passes code and message to BaseResponse and carries the WeChat Pay info wrapper as
 * its data.
 */
package com.miletix.shopmodule.model.response;

import com.miletix.basemodule.model.response.BaseResponse;
import com.miletix.shopmodule.model.WechatPayPayInfoPOJO;

public class ResponseWechatPayOrderInfo extends BaseResponse {
    public final WechatPayPayInfoPOJO data;

    public ResponseWechatPayOrderInfo(int code, String message, WechatPayPayInfoPOJO data) {
        super(code, message);
        this.data = data;
    }
}
