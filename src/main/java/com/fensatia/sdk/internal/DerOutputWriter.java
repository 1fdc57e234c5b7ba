/*
 * Writes the DER encoding of a parsed X.500 name to the stream it was given, without flushing or
 * closing that stream.
 */
package com.fensatia.sdk.internal;

import org.bouncycastle.asn1.ASN1Encoding;

import java.io.IOException;
import java.io.OutputStream;

/** Writes a distinguished name in DER. */
public final class DerOutputWriter {
    private final OutputStream out;

    public DerOutputWriter(OutputStream out) {
        this.out = out;
    }

    public void write(X500NameParser name) throws IOException {
        out.write(name.name.getEncoded(ASN1Encoding.DER));
    }
}
