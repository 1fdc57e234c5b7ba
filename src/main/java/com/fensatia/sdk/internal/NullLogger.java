package com.fensatia.sdk.internal;

import com.fensatia.sdk.Logger;

/**
 * Used when there is no logger set.
 */
public final class NullLogger implements Logger {
    @Override
    public final boolean isDebug() {
        // Returning false makes SdkLogger skip write, so messages are never even formatted.
        return false;
    }

    @Override
    public final void write(final int level, final String message) {
        // Messages are discarded.
    }
}
