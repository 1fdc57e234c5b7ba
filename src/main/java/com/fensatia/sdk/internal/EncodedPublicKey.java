/*
 * Holds raw key bytes and hands them to Bouncy Castle as a KeyParameter; GcmContentCipher uses it
 * for the AES content key.
 */
package com.fensatia.sdk.internal;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/** Raw symmetric key bytes. */
public final class EncodedPublicKey implements AlgorithmParams {
    public final byte[] key;

    public EncodedPublicKey(byte[] key) {
        this.key = key;
    }

    /**
     * Builds a new KeyParameter on each call.
     */
    @Override
    public CipherParameters bc() {
        return new KeyParameter(key);
    }
}
