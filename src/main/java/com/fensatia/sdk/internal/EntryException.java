package com.fensatia.sdk.internal;

/** Failure of a record store operation. */
public class EntryException extends Exception {
    public EntryException() {
    }

    public EntryException(String message) {
        super(message);
    }
}
