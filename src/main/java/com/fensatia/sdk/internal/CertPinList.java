package com.fensatia.sdk.internal;

import java.util.Set;

/** The ids of the certificates pinned for a service. */
public final class CertPinList {
    public Set<String> pins;
}
