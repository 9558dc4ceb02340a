/*
 * Response that passes code and message to BaseResponse and carries a list of Order records as its
 * data.
 */
package com.miletix.shopmodule.model.response;

import com.miletix.basemodule.model.response.BaseResponse;
import com.miletix.shopmodule.model.Order;

import java.util.List;

public class ResponseAllOrders extends BaseResponse {
    public final List<Order> data;

    public ResponseAllOrders(int code, String message, List<Order> data) {
        super(code, message);
        this.data = data;
    }
}
