package com.fensatia.sdk.internal;

import java.io.IOException;

/** A two-way byte stream connection. */
public interface Connection extends DuplexConnection {
    /** Connections are open once made; nothing more to do by default. */
    default void open() throws IOException {
    }

    default void flush() throws IOException {
    }
}
