/*
 * Toggles legacy root checking and holds the SafetyNet API key.
 */
package com.fensatia.sdk;

public interface SecurityConfig {
    void setLegacyRootCheckingEnabled(boolean enabled);

    boolean isLegacyRootCheckingEnabled();

    void setSafetyNetApiKey(String key);

    String getSafetyNetApiKey();
}
