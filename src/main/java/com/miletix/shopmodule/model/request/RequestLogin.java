/*
 * Login request carrying a phone number and a code string.
 */
package com.miletix.shopmodule.model.request;

public class RequestLogin {
    public final String phone;
    public final String code;

    public RequestLogin(String phone, String code) {
        this.phone = phone;
        this.code = code;
    }
}
