/*
 * Wraps the token string that ResponseLogin carries as its data.
 */
package com.miletix.shopmodule.model;

public class TokenPOJO {
    public final String token;

    public TokenPOJO(String token) {
        this.token = token;
    }
}
