/*
 * A one-method interface: matches() takes no arguments and returns a boolean.
 */
package com.fensatia.sdk.internal;

public interface RecordFilter {
    boolean matches();
}
