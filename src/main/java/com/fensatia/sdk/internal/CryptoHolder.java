package com.fensatia.sdk.internal;

/**
 * Wraps one GcmContentCipher. The field is final, so the reference never changes.
 */
public final class CryptoHolder {
    public final GcmContentCipher cipher;

    public CryptoHolder(GcmContentCipher cipher) {
        this.cipher = cipher;
    }
}
