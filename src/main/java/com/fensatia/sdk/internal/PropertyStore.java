/*
 * Plain string key-value storage; VersionedCertificateSource reads the protocol version through
 * getProperty.
 */
package com.fensatia.sdk.internal;

public interface PropertyStore {
    void setProperty(String key, String value);

    void removeProperty(String key);

    String getProperty(String key);
}
