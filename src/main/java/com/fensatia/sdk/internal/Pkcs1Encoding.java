/*
 * Does RSA with PKCS#1 v1.5 padding over the raw engine passed in, behind the SDK's asymmetric
 * cipher interface.
 */
package com.fensatia.sdk.internal;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;

/** RSA with PKCS#1 v1.5 padding. */
public final class Pkcs1Encoding implements AsymmetricBlockCipher {
    private final PKCS1Encoding bc;

    public Pkcs1Encoding(RsaEngine engine) {
        bc = new PKCS1Encoding(engine.bc);
    }

    @Override
    public void init(boolean forEncryption, AlgorithmParams params) {
        bc.init(forEncryption, params.bc());
    }

    @Override
    public byte[] processBlock(byte[] in, int inOff, int len) throws TagMismatchException {
        try {
            return bc.processBlock(in, inOff, len);
        } catch (InvalidCipherTextException e) {
            throw new TagMismatchException(e.getMessage());
        }
    }
}
