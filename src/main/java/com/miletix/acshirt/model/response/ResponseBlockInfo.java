/*
 * Server reply for the device lookup, pairing BaseResponse's error code and message with a
 * BlockInfo payload. ControllerService.checkBlocked returns it.
 */
package com.miletix.acshirt.model.response;

import com.miletix.acshirt.model.BlockInfo;
import com.miletix.basemodule.model.response.BaseResponse;

public class ResponseBlockInfo extends BaseResponse {
    public final BlockInfo data;

    public ResponseBlockInfo(int errCode, String errMessage, BlockInfo data) {
        super(errCode, errMessage);
        this.data = data;
    }
}
