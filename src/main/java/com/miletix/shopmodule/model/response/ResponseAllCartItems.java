/*
 * Response that passes code and message to BaseResponse and carries the list of cart items as its
 * data.
 */
package com.miletix.shopmodule.model.response;

import com.miletix.basemodule.model.response.BaseResponse;
import com.miletix.shopmodule.model.CartItem;

import java.util.List;

public class ResponseAllCartItems extends BaseResponse {
    public final List<CartItem> data;

    public ResponseAllCartItems(int code, String message, List<CartItem> data) {
        super(code, message);
        this.data = data;
    }
}
