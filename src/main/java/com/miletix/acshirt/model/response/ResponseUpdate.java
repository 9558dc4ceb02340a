/*
 * Server reply for the update check. SettingsActivity parses the raw JSON into it with Gson and
 * reads data.android.
 */
package com.miletix.acshirt.model.response;

import com.miletix.acshirt.model.UpdateInfo;
import com.miletix.basemodule.model.response.BaseResponse;

public class ResponseUpdate extends BaseResponse {
    public final UpdateInfo data;

    public ResponseUpdate(int errCode, String errMessage, UpdateInfo data) {
        super(errCode, errMessage);
        this.data = data;
    }
}
