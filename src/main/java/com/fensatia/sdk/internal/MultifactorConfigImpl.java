/*
 * Holds one process-wide multifactor configuration, which so far is only the fingerprint policy;
 * the object is created lazily by getInstance and starts from the interface's default policy.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.MultifactorConfig;

final class MultifactorConfigImpl implements MultifactorConfig {
    private static MultifactorConfig instance;
    private FingerprintPolicy fingerprintPolicy;

    /**
     * Singleton.
     */
    private MultifactorConfigImpl() {
        this.fingerprintPolicy = MultifactorConfig.defaultFingerprintPolicy;
    }

    public static MultifactorConfig getInstance() {
        // Created on the first call; every later call returns that same object.
        if (MultifactorConfigImpl.instance == null) {
            MultifactorConfigImpl.instance = new MultifactorConfigImpl();
        }
        return MultifactorConfigImpl.instance;
    }

    @Override
    public final void setFingerprintPolicy(final FingerprintPolicy fingerprintPolicy) {
        // Stores the value as given, including null, so the change is seen by every caller of
        // getInstance.
        this.fingerprintPolicy = fingerprintPolicy;
    }

    @Override
    public final FingerprintPolicy getFingerprintPolicy() {
        final FingerprintPolicy fingerprintPolicy = this.fingerprintPolicy;
        return fingerprintPolicy;
    }
}
