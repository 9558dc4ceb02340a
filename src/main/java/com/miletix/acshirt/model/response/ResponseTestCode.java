/*
 * Server reply pairing BaseResponse's error code and message with a plain string payload.
 */
package com.miletix.acshirt.model.response;

import com.miletix.basemodule.model.response.BaseResponse;

public class ResponseTestCode extends BaseResponse {
    public final String data;

    public ResponseTestCode(int errCode, String errMessage, String data) {
        super(errCode, errMessage);
        this.data = data;
    }
}
