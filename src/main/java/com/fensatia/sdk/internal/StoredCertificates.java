/*
 * Exposes a string set of Base64-encoded certificates, kept in a StringSets store under one key,
 * as parsed X.509 Certificate objects. Nothing is cached, so the store is the only source of
 * truth, and entries added there appear on the next call.
 */
package com.fensatia.sdk.internal;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashSet;
import java.util.Set;

public final class StoredCertificates
        implements CertificateSet {
    private final String setKey;
    private final StringSets setStore;

    public StoredCertificates(String setKey,
                              StringSets setStore) {
        this.setKey = setKey;
        this.setStore = setStore;
    }

    @Override
    public final boolean contains(Certificate value) {
        return getCertificates().contains(value);
    }

    @Override
    public final Set<Certificate> getCertificates() {
        // Every call, including each contains, re-reads and re-parses the whole set. contains
        // relies on Certificate.equals, which compares encoded forms.
        Set<String> encodedCerts = setStore.getSet(setKey);
        Set<Certificate> x509Certificates = new HashSet<>();
        // An empty stored set gives an empty result. Entries that fail to parse are dropped
        // silently, so a corrupt entry shrinks the set instead of failing the lookup.
        for (String encodedCert : encodedCerts) {
            try {
                byte[] cert = Base64.decode(encodedCert, Base64.DEFAULT);

                CertificateFactory cf = CertificateFactory
                        .getInstance("X.509");

                InputStream in = new ByteArrayInputStream(cert);
                x509Certificates.add(cf.generateCertificate(in));
            } catch (CertificateException ex) {
                // certificates that cannot be parsed are skipped
            }
        }
        return x509Certificates;
    }
}
