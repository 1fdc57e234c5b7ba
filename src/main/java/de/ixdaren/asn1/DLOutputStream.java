package de.ixdaren.asn1;

import java.io.OutputStream;

/** Writes ASN.1 objects with definite lengths. */
public class DLOutputStream extends ASN1OutputStream {
    public DLOutputStream(OutputStream out) {
        super(out, ASN1Encoding.DL);
    }
}
