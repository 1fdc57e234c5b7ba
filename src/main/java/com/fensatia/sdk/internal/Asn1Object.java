package com.fensatia.sdk.internal;

import org.bouncycastle.asn1.ASN1Encodable;

/** An ASN.1 value of a distinguished name. */
public final class Asn1Object {
    final ASN1Encodable bc;

    Asn1Object(ASN1Encodable bc) {
        this.bc = bc;
    }
}
