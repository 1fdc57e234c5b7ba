package com.fensatia.sdk.internal;

/** One relative distinguished name. */
public final class RelativeDistinguishedName {
    public final X500Attribute attribute = new X500Attribute();
}
