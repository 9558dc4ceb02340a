/*
 * Immutable holder for one address record: an integer id, a contact name, a phone, the address
 * text and an update time kept as a string.
 */
package com.miletix.shopmodule.model;

public class Address {
    public final int id;
    public final String name;
    public final String phone;
    public final String address;
    public final String updatetime;

    public Address(int id, String name, String phone, String address, String updatetime) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.address = address;
        this.updatetime = updatetime;
    }
}
