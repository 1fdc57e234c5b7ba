package com.fensatia.sdk.internal;

/** Makes or checks a signature over the bytes given to update. */
public interface SignatureCallback {
    void init(boolean forSigning, AlgorithmParams params);

    void update(byte[] in, int len);

    byte[] generateSignature() throws SignatureFailedException, CryptoException;

    boolean verifySignature(byte[] signature);
}
