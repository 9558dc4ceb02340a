/*
 * Wraps one type string, and GoodDetail keeps a list of these.
 */
package com.miletix.shopmodule.model;

public class TypePOJO {
    public final String type;

    public TypePOJO(String type) {
        this.type = type;
    }
}
