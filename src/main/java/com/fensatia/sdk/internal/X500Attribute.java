package com.fensatia.sdk.internal;

import java.util.Vector;

/** The values of one attribute of a relative distinguished name. */
public final class X500Attribute {
    public static final String COMMON_NAME = "2.5.4.3";
    public final Vector<Asn1Object> values = new Vector<>();
}
