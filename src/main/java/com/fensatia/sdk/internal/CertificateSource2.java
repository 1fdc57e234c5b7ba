package com.fensatia.sdk.internal;

import java.security.cert.Certificate;
import java.util.Set;

/**
 * In the implementations shown, contains2 checks membership in getCertificates().
 */
public interface CertificateSource2 {
    boolean contains2(Certificate cert);
    Set<Certificate> getCertificates();
}
