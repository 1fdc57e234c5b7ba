/*
 * Contract for saving the fingerprint policy, reading it back, and telling whether it differs from
 * the one now in effect.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.MultifactorConfig;

public interface FingerprintPolicyStore {
    boolean hasPolicyChanged();

    MultifactorConfig.FingerprintPolicy getPolicy();

    void setPolicy(MultifactorConfig.FingerprintPolicy fingerprintPolicy);
}
