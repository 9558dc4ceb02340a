/*
 * Response that passes code and message to BaseResponse and carries a list of Good records as its
 * data.
 */
package com.miletix.shopmodule.model.response;

import com.miletix.basemodule.model.response.BaseResponse;
import com.miletix.shopmodule.model.Good;

import java.util.List;

public class ResponseAllGoods extends BaseResponse {
    public final List<Good> data;

    public ResponseAllGoods(int code, String message, List<Good> data) {
        super(code, message);
        this.data = data;
    }
}
