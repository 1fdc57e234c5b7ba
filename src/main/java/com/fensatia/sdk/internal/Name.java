package com.fensatia.sdk.internal;

import java.util.Hashtable;
import java.util.Vector;

/** An X.500 name as attribute OID to value (the last value wins for repeated attributes). */
public final class Name {
    public final Hashtable<String, Object> entries = new Hashtable<>();

    public Name(Vector rdns) {
        for (Object rdn : rdns)
            for (Object attribute : (Vector) rdn) {
                Vector pair = (Vector) attribute;
                if (pair.elementAt(1) != null) entries.put((String) pair.elementAt(0), pair.elementAt(1));
            }
    }
}
