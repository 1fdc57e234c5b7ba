/*
 * Holder of a public and a private key; the fields are final, and the constructor stores the given
 * objects directly.
 */
package com.fensatia.sdk.internal;

/** An RSA key pair. */
public final class AsymmetricCipherKeyPair {
    public final AsymmetricKeyParameter publicKey;
    public final AsymmetricKeyParameter privateKey;

    public AsymmetricCipherKeyPair(AsymmetricKeyParameter publicKey, AsymmetricKeyParameter privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }
}
