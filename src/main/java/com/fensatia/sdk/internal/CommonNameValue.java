/*
 * Wraps an ASN.1 object as a common-name value; with the constructor private, fromAsn1 is the only
 * way to make one.
 */
package com.fensatia.sdk.internal;

/** The value of a common-name attribute. */
public final class CommonNameValue {
    public final Asn1Object value;

    private CommonNameValue(Asn1Object value) {
        this.value = value;
    }

    public static CommonNameValue fromAsn1(Asn1Object value) {
        return new CommonNameValue(value);
    }
}
