/*
 * Response that passes code and message to BaseResponse and carries the login token wrapper as its
 * data.
 */
package com.miletix.shopmodule.model.response;

import com.miletix.basemodule.model.response.BaseResponse;
import com.miletix.shopmodule.model.TokenPOJO;

public class ResponseLogin extends BaseResponse {
    public final TokenPOJO data;

    public ResponseLogin(int code, String message, TokenPOJO data) {
        super(code, message);
        this.data = data;
    }
}
