package com.fensatia.sdk.internal;

import java.security.cert.Certificate;
import java.util.Set;

/**
 * In the implementations shown, contains checks membership in getCertificates().
 */
public interface CertificateSet {
    boolean contains(Certificate cert);
    Set<Certificate> getCertificates();
}
