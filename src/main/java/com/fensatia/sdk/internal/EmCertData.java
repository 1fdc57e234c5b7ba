/*
 * Pairs a certificate id with its certificate chain. The list reference given to the constructor
 * is stored and returned as is, so later changes to that list show through getCertificateChain.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.EmCert;

import java.security.cert.Certificate;
import java.util.List;

final class EmCertData implements EmCert {

    private final String emCertId;
    private final List<Certificate> certificateChain;

    EmCertData(String emCertId, List<Certificate> certificateChain) {
        super();
        this.emCertId = emCertId;
        this.certificateChain = certificateChain;
    }

    @Override
    public final String getEmCertId() {
        return this.emCertId;
    }

    @Override
    public final List<Certificate> getCertificateChain() {
        return this.certificateChain;
    }

    @Override
    public final String toString() {
        return "EmCert{emCertId='" + emCertId + '\'' + ", certificateChain=" + certificateChain + '}';
    }
}
