/*
 * Indexes a decoded extension list by OID, with each element a vector parsed by Extension; a
 * repeated OID keeps only the last entry.
 */
package com.fensatia.sdk.internal;

import java.util.Hashtable;
import java.util.Vector;

/** Certificate extensions by OID. */
public final class Extensions {
    public final Hashtable<String, Extension> byOid = new Hashtable<>();

    public Extensions(Vector extensions) {
        for (Object each : extensions) {
            Extension extension = new Extension((Vector) each);
            byOid.put(extension.oid, extension);
        }
    }
}
