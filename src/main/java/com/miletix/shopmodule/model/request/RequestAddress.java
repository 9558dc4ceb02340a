package com.miletix.shopmodule.model.request;

/**
 * Body of the add and update address requests; the fields go as typed, unchecked.
 */
public class RequestAddress {
    public final String name;
    public final String phone;
    public final String address;

    public RequestAddress(String name, String phone, String address) {
        this.name = name;
        this.phone = phone;
        this.address = address;
    }
}
