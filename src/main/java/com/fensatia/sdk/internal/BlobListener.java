package com.fensatia.sdk.internal;

/** Told of record changes in a BlobStore. */
public interface BlobListener {
    void recordAdded(BlobStore store, int id);

    void recordChanged(BlobStore store, int id);

    void recordDeleted(BlobStore store, int id);
}
