/*
 * Transforms strings both ways; unlock can fail with SecureDataFailed.
 */
package com.fensatia.sdk;

public interface SecureData {
    String lock(String data);

    String unlock(String data) throws SecureDataFailed;
}
