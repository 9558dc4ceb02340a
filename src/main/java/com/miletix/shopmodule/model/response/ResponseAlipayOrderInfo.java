/*
 * Response that passes code and message to BaseResponse and carries the Alipay payinfo wrapper as
 * its data.
 */
package com.miletix.shopmodule.model.response;

import com.miletix.basemodule.model.response.BaseResponse;
import com.miletix.shopmodule.model.AlipayPayInfoPOJO;

public class ResponseAlipayOrderInfo extends BaseResponse {
    public final AlipayPayInfoPOJO data;

    public ResponseAlipayOrderInfo(int code, String message, AlipayPayInfoPOJO data) {
        super(code, message);
        this.data = data;
    }
}
