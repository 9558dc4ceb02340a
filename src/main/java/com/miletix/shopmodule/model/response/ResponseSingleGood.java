/*
 * Response that passes code and message to BaseResponse and carries one GoodDetail as its data.
 */
package com.miletix.shopmodule.model.response;

import com.miletix.basemodule.model.response.BaseResponse;
import com.miletix.shopmodule.model.GoodDetail;

public class ResponseSingleGood extends BaseResponse {
    public final GoodDetail data;

    public ResponseSingleGood(int code, String message, GoodDetail data) {
        super(code, message);
        this.data = data;
    }
}
