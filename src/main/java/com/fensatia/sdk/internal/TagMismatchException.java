package com.fensatia.sdk.internal;

/** Authentication tag or padding did not verify. */
public class TagMismatchException extends SignatureFailedException {
    public TagMismatchException(String message) {
        super(message, null);
    }
}
