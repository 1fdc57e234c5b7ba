package com.fensatia.sdk.internal;

/** Authentication tag or padding did not verify. */
public class CryptoException2 extends SignatureFailedException {
    public CryptoException2(String message) {
        super(message, null);
    }
}
