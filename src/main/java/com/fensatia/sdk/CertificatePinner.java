/*
 * Tells whether a certificate belongs to a trusted set and exposes that set; the URL-based check
 * is deprecated.
 */
package com.fensatia.sdk;

import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Set;

public interface CertificatePinner {
    @Deprecated
    boolean isValidCertificates(String url, Collection<Certificate> certificates);

    boolean isTrustedCertificate(Certificate certificate);

    Set<Certificate> getTrustedCertificates();
}
