/*
 * Reads an optional leading Boolean and an optional BigInteger from a decoded sequence into
 * critical and value, defaulting to false and 0. For example, [true, 5] gives true and 5, [7]
 * gives false and 7, and [7, 8] throws.
 */
package com.fensatia.sdk.internal;

import java.math.BigInteger;
import java.util.Vector;

public final class SequenceHeader {
    public final boolean critical;
    public final int value;

    public SequenceHeader(Vector seq) {
        if (seq.size() == 0) {
            this.critical = false;
            this.value = 0;
            return;
        } else {
            if (seq.elementAt(0) instanceof Boolean) {
                this.critical = (Boolean) seq.elementAt(0);

                if (seq.size() > 1)
                    this.value = ((BigInteger) seq.elementAt(1)).intValue();
                else
                    this.value = 0;

                return;
            } else {
                this.critical = false;
                // intValue keeps only the low 32 bits of a larger integer.
                this.value = ((BigInteger) seq.elementAt(0)).intValue();

                if (seq.size() > 1)
                    throw new IllegalArgumentException("wrong sequence in constructor");
            }
        }
    }
}
