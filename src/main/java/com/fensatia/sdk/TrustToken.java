/*
 * Exposes one token string through getToken; implementers supply the value.
 */
package com.fensatia.sdk;

public interface TrustToken {
    String getToken();
}
