package com.fensatia.sdk.internal;

/**
 * Connection with both input and output streams.
 */
public interface ContentConnection extends DuplexConnection {
}
