/*
 * Checked exception built from a message, or from a message and an underlying cause.
 */
package com.fensatia.sdk.internal;

final class HandshakeException extends Exception {

    HandshakeException(String string) {
        super(string);
    }

    public HandshakeException(String string, Exception ex) {
        super(string, ex);
    }
}
