package com.fensatia.sdk.internal;

/**
 * An EntryException subtype that adds no fields or constructors.
 */
public final class RecordStoreNotOpenException extends EntryException {
}
