package com.fensatia.sdk.internal;

/** Walks the record ids of a BlobStore. */
public interface BlobCursor {
    int nextRecordId() throws InvalidRecordIdException;

    boolean hasNextRecord();
}
