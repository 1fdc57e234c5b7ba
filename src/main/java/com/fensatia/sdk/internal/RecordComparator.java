/*
 * A one-method interface: order() takes no arguments and returns an int.
 */
package com.fensatia.sdk.internal;

public interface RecordComparator {
    int order();
}
