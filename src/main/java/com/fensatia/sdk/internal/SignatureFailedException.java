package com.fensatia.sdk.internal;

/** A signature or cipher operation failed. */
public class SignatureFailedException extends org.bouncycastle.crypto.CryptoException {
    public SignatureFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
