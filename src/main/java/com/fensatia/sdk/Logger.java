/*
 * App-supplied log sink with a debug flag and leveled writes.
 */
package com.fensatia.sdk;

public interface Logger {
    boolean isDebug();

    void write(int level, String message);
}
