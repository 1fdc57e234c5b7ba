/*
 * An EntryException whose only constructor passes the given name to its parent.
 */
package com.fensatia.sdk.internal;

public final class RecordStoreNotFoundException extends EntryException {
    public RecordStoreNotFoundException(String name) {
        super(name);
    }
}
