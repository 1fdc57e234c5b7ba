package com.fensatia.sdk.internal;

/** The AES key that wraps secure-data keys, with the GCM cipher that does it. */
public final class KeyWrapper {
    final SecureDataKeys keys;
    final CryptoHolder keyWrap;

    public KeyWrapper(SecureDataKeys keys, CryptoHolder keyWrap) {
        this.keys = keys;
        this.keyWrap = keyWrap;
    }
}
