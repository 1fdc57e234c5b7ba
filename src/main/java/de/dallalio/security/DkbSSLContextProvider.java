package de.dallalio.security;

import com.selrinix.map.certificate_pinning.ServerCertificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.EnumSet;

import javax.net.ssl.SSLContext;

/**
 * The pinned server certificates, each with the host suffix it covers (alias). A pinning set
 * builds a TLS context that trusts only the certificates of its members. The bank's real
 * certificates can't be had: every member holds the stand-in bank's certificate, shipped as the
 * class-path resource named below.
 */
public enum DkbSSLContextProvider {
    DKB_CERTIFICATE("bank.example", "bank.example.crt"),
    DKB_CERTIFICATE_OLD("bank.example", "bank.example.crt"),
    IHRE_DKB_CERTIFICATE("ihre.bank.example", "bank.example.crt"),
    IHRE_DKB_CERTIFICATE_OLD("ihre.bank.example", "bank.example.crt"),
    FINANZMODUL_DE_CERTIFICATE("finanzmodul.example", "bank.example.crt"),
    DKB_ABNAHME_CERTIFICATE("abnahme.bank.example", "bank.example.crt"),
    ABNAHME_FINANZMODUL_DE_CERTIFICATE("abnahme.finanzmodul.example", "bank.example.crt");

    public final String alias;
    private final String certificate;

    DkbSSLContextProvider(String alias, String certificate) {
        this.alias = alias;
        this.certificate = certificate;
    }

    public static SSLContext getSslContext(EnumSet<DkbSSLContextProvider> certificates) {
        try {
            KeyStore trustStore = ServerCertificate.createKeyStore();
            for (DkbSSLContextProvider provider : certificates) {
                ServerCertificate.addTrustedCertificates(provider.name(), trustStore, provider.read());
            }
            return ServerCertificate.createSslContext(trustStore);
        } catch (Exception e) {
            throw new IllegalStateException("pinned certificates not loadable", e);
        }
    }

    private byte[] read() throws IOException {
        try (InputStream in = DkbSSLContextProvider.class.getResourceAsStream(certificate)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
