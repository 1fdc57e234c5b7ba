/*
 * Parses a text distinguished name once, then pulls out the values of one attribute type by its
 * OID.
 */
package com.fensatia.sdk.internal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;

/** A distinguished name given as text ("CN=...,O=..."). */
public final class X500NameParser {
    final X500Name name;

    public X500NameParser(String name) {
        this.name = new X500Name(name);
    }

    /** The relative distinguished names that hold the attribute with this OID. */
    public RelativeDistinguishedName[] parse(String oid) {
        // Bouncy Castle returns every RDN that contains an attribute of this type.
        RDN[] rdns = name.getRDNs(new ASN1ObjectIdentifier(oid));
        RelativeDistinguishedName[] result = new RelativeDistinguishedName[rdns.length];
        for (int i = 0; i < rdns.length; i++) {
            result[i] = new RelativeDistinguishedName();
            // A multi-valued RDN such as "CN=a+O=b" also holds other types, so only values with a
            // matching OID are kept; asking for the common name yields one entry whose value is
            // "a".
            for (AttributeTypeAndValue value : rdns[i].getTypesAndValues())
                if (value.getType().getId().equals(oid)) result[i].attribute.values.addElement(new Asn1Object(value.getValue()));
        }
        return result;
    }
}
