/*
 * An EntryException subtype that adds no fields or constructors.
 */
package com.fensatia.sdk.internal;

public final class RecordSizeException extends EntryException {
}
