package com.fensatia.sdk.internal;

/**
 * Represents an exception generated when a JWE string does not match JWE compact format.
 */
public final class JweFormatException extends Exception {
    /**
     * The message gives the expected and found counts, for example "JWE must have 5 parts, 4
     * found".
     */
    public JweFormatException(String message) {
        super(message);
    }
}
