/*
 * Signs or verifies with RSA PKCS#1 v1.5 over the given digest. init chooses signing or verifying,
 * update feeds the bytes, and generateSignature or verifySignature finishes.
 */
package com.fensatia.sdk.internal;

import org.bouncycastle.crypto.signers.RSADigestSigner;

/** RSA PKCS#1 v1.5 signature over a digest. */
public final class SignerEngine implements SignatureCallback {
    private final RSADigestSigner bc;

    public SignerEngine(Digest digest) {
        bc = new RSADigestSigner(digest.bc);
    }

    @Override
    public void init(boolean forSigning, AlgorithmParams params) {
        bc.init(forSigning, params.bc());
    }

    @Override
    public void update(byte[] in, int len) {
        // Always reads from offset 0, so len is the number of leading bytes taken from in.
        bc.update(in, 0, len);
    }

    @Override
    public byte[] generateSignature() throws SignatureFailedException {
        try {
            return bc.generateSignature();
        } catch (org.bouncycastle.crypto.CryptoException e) {
            // Keeps the Bouncy Castle exception as the cause.
            throw new SignatureFailedException(e.getMessage(), e);
        }
    }

    @Override
    public boolean verifySignature(byte[] signature) {
        return bc.verifySignature(signature);
    }
}
