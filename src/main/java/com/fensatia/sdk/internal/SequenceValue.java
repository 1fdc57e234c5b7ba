/*
 * Splits a vector of one or two elements into a String key and an optional value. Any other size
 * throws IllegalArgumentException that names the size, and a first element that is not a String
 * fails on the cast.
 */
package com.fensatia.sdk.internal;

import java.util.Vector;

public final class SequenceValue {
    public SequenceValue(Vector vector) {
        if (vector.size() <= 0 || vector.size() > 2) {
            throw new IllegalArgumentException((new StringBuilder("Bad sequence size: ")).append(vector.size()).toString());
        } else {
            key = (String) vector.elementAt(0);
            if (vector.size() == 2) {
                value = vector.elementAt(1);
            } else {
                // A one-element vector leaves value null.
                value = null;
            }
            return;
        }
    }

    public final String key;

    public final Object value;
}
