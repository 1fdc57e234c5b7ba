package de.ixdaren.asn1;

import java.io.IOException;

/** An ASN.1 value in its own form; its encodings come from Bouncy Castle's primitive. */
public abstract class ASN1Primitive extends ASN1Object {
    /** The same value as a Bouncy Castle primitive. */
    public abstract org.bouncycastle.asn1.ASN1Primitive toBc();

    @Override
    public final ASN1Primitive toASN1Primitive() {
        return this;
    }

    byte[] encode(String encoding) throws IOException {
        return toBc().getEncoded(encoding);
    }

    @Override
    public int hashCode() {
        return toBc().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ASN1Encodable && toBc().equals(((ASN1Encodable) o).toASN1Primitive().toBc());
    }
}
