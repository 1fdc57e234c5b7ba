/*
 * Reads a two-element vector: element 0 is the algorithm sequence and element 1 the public key
 * bytes. Any other element types throw ClassCastException.
 */
package com.fensatia.sdk.internal;

import java.util.Vector;

/** Key algorithm and the encoded public key. */
public final class SubjectPublicKeyInfo {
    public final SequenceValue algorithm;
    public final byte[] publicKey;

    public SubjectPublicKeyInfo(Vector info) {
        this.algorithm = new SequenceValue((Vector) info.elementAt(0));
        this.publicKey = (byte[]) info.elementAt(1);
    }
}
