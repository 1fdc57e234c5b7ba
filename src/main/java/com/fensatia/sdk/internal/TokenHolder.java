/*
 * Holds one mutable token string, set and read directly.
 */
package com.fensatia.sdk.internal;

public final class TokenHolder {
    public String token;
}
