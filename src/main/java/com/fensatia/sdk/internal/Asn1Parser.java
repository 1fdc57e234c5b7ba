package com.fensatia.sdk.internal;

import org.bouncycastle.asn1.*;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Reads one DER object from a stream (Bouncy Castle underneath) into plain values: SEQUENCE and
 * SET as Vector, INTEGER as BigInteger, OID as dotted String, times as Date, BOOLEAN as Boolean,
 * OCTET and BIT STRING as byte[], strings as String, NULL as null, a tag [n] as ValuePair(n, inner).
 * Without deep, the elements of a SEQUENCE stay as their DER encodings.
 */
public final class Asn1Parser {
    private final InputStream in;

    public Asn1Parser(InputStream in) {
        this.in = in;
    }

    public Object readObject(boolean deep) throws IOException {
        ASN1Primitive object = new ASN1InputStream(in).readObject();
        if (object == null) throw new IOException("no ASN.1 object");
        if (!deep && object instanceof ASN1Sequence) {
            Vector<Object> elements = new Vector<>();
            for (Enumeration<?> e = ((ASN1Sequence) object).getObjects(); e.hasMoreElements(); )
                elements.addElement(((ASN1Encodable) e.nextElement()).toASN1Primitive().getEncoded(ASN1Encoding.DER));
            return elements;
        }
        return convert(object);
    }

    private static Object convert(ASN1Primitive o) throws IOException {
        if (o instanceof ASN1Sequence || o instanceof ASN1Set) {
            Vector<Object> elements = new Vector<>();
            for (ASN1Encodable e : o instanceof ASN1Sequence ? ((ASN1Sequence) o).toArray() : ((ASN1Set) o).toArray())
                elements.addElement(convert(e.toASN1Primitive()));
            return elements;
        }
        if (o instanceof ASN1Integer) return ((ASN1Integer) o).getValue();
        if (o instanceof ASN1ObjectIdentifier) return ((ASN1ObjectIdentifier) o).getId();
        if (o instanceof ASN1UTCTime) {
            try {
                return ((ASN1UTCTime) o).getAdjustedDate();
            } catch (java.text.ParseException e) {
                throw new IOException(e.getMessage());
            }
        }
        if (o instanceof ASN1GeneralizedTime) {
            try {
                return ((ASN1GeneralizedTime) o).getDate();
            } catch (java.text.ParseException e) {
                throw new IOException(e.getMessage());
            }
        }
        if (o instanceof ASN1Boolean) return ((ASN1Boolean) o).isTrue();
        if (o instanceof ASN1OctetString) return ((ASN1OctetString) o).getOctets();
        if (o instanceof ASN1BitString) return ((ASN1BitString) o).getOctets();
        if (o instanceof ASN1String) return ((ASN1String) o).getString();
        if (o instanceof ASN1Null) return null;
        if (o instanceof ASN1TaggedObject) {
            ASN1TaggedObject t = (ASN1TaggedObject) o;
            return new ValuePair(t.getTagNo(), t.isExplicit()
                    ? convert(t.getExplicitBaseObject().toASN1Primitive())
                    : ASN1OctetString.getInstance(t, false).getOctets());
        }
        return o.getEncoded(ASN1Encoding.DER);
    }
}
