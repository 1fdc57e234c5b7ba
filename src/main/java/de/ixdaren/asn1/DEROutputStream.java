package de.ixdaren.asn1;

import java.io.OutputStream;

/** Writes ASN.1 objects in DER. */
public class DEROutputStream extends ASN1OutputStream {
    public DEROutputStream(OutputStream out) {
        super(out, ASN1Encoding.DER);
    }
}
