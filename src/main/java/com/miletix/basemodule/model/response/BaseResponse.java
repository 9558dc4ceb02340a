package com.miletix.basemodule.model.response;

/**
 * The envelope of every server reply: {"code":…,"message":…,"data":…}. Subclasses add data.
 */
public class BaseResponse {
    public final int code;
    public final String message;

    public BaseResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
