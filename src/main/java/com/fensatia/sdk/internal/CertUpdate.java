package com.fensatia.sdk.internal;

import java.util.List;

/** Pinned certificates added (id and certificate) and removed (id) by the server. */
public final class CertUpdate {
    public List added;
    public List removed;

    public static final class CertEntry {
        public final String id;
        public final String certificate;

        public CertEntry(String id, String certificate) {
            this.id = id;
            this.certificate = certificate;
        }
    }
}
