package com.fensatia.sdk.internal;

/**
 * Wraps one GcmCipher2. The field is final, so the reference never changes.
 */
public final class CryptoHolder {
    public final GcmCipher2 cipher;

    public CryptoHolder(GcmCipher2 cipher) {
        this.cipher = cipher;
    }
}
