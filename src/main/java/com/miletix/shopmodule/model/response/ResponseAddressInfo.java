/*
 * Response that passes code and message to BaseResponse and carries one AddressInfo as its data.
 */
package com.miletix.shopmodule.model.response;

import com.miletix.basemodule.model.response.BaseResponse;
import com.miletix.shopmodule.model.AddressInfo;

public class ResponseAddressInfo extends BaseResponse {
    public final AddressInfo data;

    public ResponseAddressInfo(int code, String message, AddressInfo data) {
        super(code, message);
        this.data = data;
    }
}
