package com.fensatia.sdk.internal;

import java.util.Vector;

/** The key purpose OIDs of an extended key usage extension. */
public final class ExtendedKeyUsage {
    public final Vector purposes;

    public ExtendedKeyUsage(Vector purposes) {
        this.purposes = purposes;
    }
}
