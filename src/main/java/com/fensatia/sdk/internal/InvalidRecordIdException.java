/*
 * A subtype of EntryException with no message, so callers can catch it apart from other record
 * store failures.
 */
package com.fensatia.sdk.internal;

public final class InvalidRecordIdException extends EntryException {
}
