/*
 * Pairs key parameters with an IV for ciphers that need one.
 */
package com.fensatia.sdk.internal;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ParametersWithIV;

public final class ParametersWithIv implements AlgorithmParams {
    private final AlgorithmParams key;
    private final byte[] iv;

    public ParametersWithIv(AlgorithmParams key, byte[] iv) {
        this.key = key;
        this.iv = iv;
    }

    @Override
    public CipherParameters bc() {
        // Builds a new Bouncy Castle object on every call, wrapping whatever the key's bc()
        // returns at that time.
        return new ParametersWithIV(key.bc(), iv);
    }
}
