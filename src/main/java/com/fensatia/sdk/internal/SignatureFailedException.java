package com.fensatia.sdk.internal;

public final class SignatureFailedException extends org.bouncycastle.crypto.CryptoException {
    public SignatureFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
