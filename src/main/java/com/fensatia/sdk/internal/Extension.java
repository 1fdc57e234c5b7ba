package com.fensatia.sdk.internal;

import java.util.Vector;

/** One certificate extension: OID, critical flag and the encoded value. */
public final class Extension {
    public final String oid;
    public final boolean critical;
    public final byte[] value;

    public Extension(Vector extension) {
        this.oid = (String) extension.elementAt(0);
        this.critical = extension.size() == 3 && (Boolean) extension.elementAt(1);
        this.value = (byte[]) extension.elementAt(extension.size() - 1);
    }
}
