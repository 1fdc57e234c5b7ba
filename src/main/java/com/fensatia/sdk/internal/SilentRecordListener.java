package com.fensatia.sdk.internal;

/** A listener that the store never notifies. */
public interface SilentRecordListener extends BlobListener {
}
