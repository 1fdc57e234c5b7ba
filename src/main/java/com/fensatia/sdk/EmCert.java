/*
 * An identified certificate chain held for a service.
 */
package com.fensatia.sdk;

import java.security.cert.Certificate;
import java.util.List;

public interface EmCert {
    String getEmCertId();

    List<Certificate> getCertificateChain();
}
