/*
 * Serializes a DER certificate as a four-byte big-endian length followed by the bytes. readFrom
 * reverses writeTo, and an empty array marks an instance with no certificate.
 */
package com.fensatia.sdk.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A DER-encoded X.509 certificate. */
public class KeyDerCertificate extends SerializableKey {
    protected byte[] encoded = new byte[0];

    public KeyDerCertificate() {
    }

    public KeyDerCertificate(byte[] encoded) {
        this.encoded = encoded;
    }

    /**
     * Returns the internal array itself, so changes made by the caller reach this object.
     */
    public final byte[] getDerBytes() {
        return this.encoded;
    }

    @Override
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(this.encoded.length);
        out.write(this.encoded);
    }

    @Override
    public void readFrom(DataInputStream in) throws IOException {
        // The length is read from the stream unchecked: a negative value makes the allocation
        // throw, and a short stream makes readFully throw EOFException.
        this.encoded = new byte[in.readInt()];
        in.readFully(this.encoded);
    }

    @Override
    public boolean isValid() {
        return this.encoded.length > 0;
    }
}
