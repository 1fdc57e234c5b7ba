/*
 * Returns the text of an ASN.1 string value, or the encodable's toString for any other type.
 */
package com.fensatia.sdk.internal;

import org.bouncycastle.asn1.ASN1String;

/** Text of a distinguished-name attribute value. */
public final class AttributeValueDecoder {
    public static String decode(Asn1Object value) {
        return value.bc instanceof ASN1String ? ((ASN1String) value.bc).getString() : value.bc.toString();
    }
}
