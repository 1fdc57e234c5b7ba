package com.fensatia.sdk.internal;

/** Input or output buffer too short for a cipher operation. */
public class CryptoException extends RuntimeException {
    public CryptoException(String message) {
        super(message);
    }
}
