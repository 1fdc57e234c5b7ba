/*
 * Encodes each object through its ASN1Primitive in the encoding chosen at construction and writes
 * the bytes straight to the wrapped stream; subclasses only pick DER or DL instead of BER.
 */
package de.ixdaren.asn1;

import java.io.IOException;
import java.io.OutputStream;

/** Writes ASN.1 objects in BER. */
public class ASN1OutputStream {
    private final OutputStream out;
    private final String encoding;

    public ASN1OutputStream(OutputStream out) {
        this(out, ASN1Encoding.BER);
    }

    /**
     * Package-private, so only classes in this package can choose another encoding.
     */
    ASN1OutputStream(OutputStream out, String encoding) {
        this.out = out;
        this.encoding = encoding;
    }

    public void writeObject(ASN1Encodable object) throws IOException {
        out.write(object.toASN1Primitive().encode(encoding));
    }
}
