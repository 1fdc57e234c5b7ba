package com.fensatia.sdk.internal;

/** The RSA key pair that wraps secure-data keys, with the OAEP cipher that does it. */
public final class RsaKeyHolder {
    final SecureDataKeys keys;
    final RsaOaepCipher cipher;

    public RsaKeyHolder(SecureDataKeys keys, RsaOaepCipher cipher) {
        this.keys = keys;
        this.cipher = cipher;
    }
}
