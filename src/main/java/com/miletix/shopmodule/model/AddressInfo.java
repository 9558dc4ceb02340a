package com.miletix.shopmodule.model;

/**
 * The user's delivery address as the server keeps it.
 */
public class AddressInfo {
    public final String name;
    public final String phone;
    public final String address;

    public AddressInfo(String name, String phone, String address) {
        this.name = name;
        this.phone = phone;
        this.address = address;
    }
}
