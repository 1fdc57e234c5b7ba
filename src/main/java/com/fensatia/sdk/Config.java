/*
 * Mutable SDK settings: messaging id, access point and app-multifactor capabilities, with nested
 * multifactor and security configs.
 */
package com.fensatia.sdk;

public interface Config {
    void setGoogleCloudMessagingId(String id);

    @Deprecated
    String getGoogleCloudMessagingId();

    void setAccessPoint(String accessPoint);

    void setAppMultifactorCapabilities(String capabilities);

    MultifactorConfig getMultifactorConfig();

    SecurityConfig getSecurityConfig();
}
