/*
 * Converts its key, nonce and associated data into Bouncy Castle AEADParameters each time bc() is
 * called.
 */
package com.fensatia.sdk.internal;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.AEADParameters;

/** Key, nonce and associated data for GCM; the tag is 128 bits. */
public final class AeadParams implements AlgorithmParams {
    /**
     * Only key.key, its raw bytes, feeds the cipher, wrapped in a fresh KeyParameter on each bc()
     * call.
     */
    final EncodedPublicKey key;
    final byte[] nonce;
    final byte[] associatedText;

    public AeadParams(EncodedPublicKey key, byte[] nonce, byte[] associatedText) {
        this.key = key;
        this.nonce = nonce;
        this.associatedText = associatedText;
    }

    @Override
    public CipherParameters bc() {
        return new AEADParameters(new org.bouncycastle.crypto.params.KeyParameter(key.key), 128, nonce, associatedText);
    }
}
