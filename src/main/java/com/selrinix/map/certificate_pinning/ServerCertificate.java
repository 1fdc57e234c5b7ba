/*
 * Builds a TLS context whose trust decisions come from an in-memory PKCS12 store of X.509
 * certificates. Callers create an empty store with createKeyStore, add each certificate from its
 * encoded bytes under an alias with addTrustedCertificates, and then pass the store to
 * createSslContext, so the certificates should be in place before the context is built.
 */
package com.selrinix.map.certificate_pinning;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ServerCertificate {

  private ServerCertificate() {
  }

  /**
   * Creates a TLS context that trusts the certificates of the given store.
   */
  public static SSLContext createSslContext(KeyStore trustStore)
      throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
    TrustManagerFactory trustManagerFactory = TrustManagerFactory
        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagerFactory.init(trustStore);

    SSLContext sslContext = SSLContext.getInstance("TLS");
    // Null key managers mean no client certificate is offered, and a null random source leaves the
    // provider's default in place.
    sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
    return sslContext;
  }

  /**
   * Creates an empty PKCS12 key store.
   */
  public static KeyStore createKeyStore()
      throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
    final KeyStore trustStore = KeyStore.getInstance("PKCS12");
    // Loading with a null stream initializes the store as empty; without this, adding entries
    // throws KeyStoreException.
    trustStore.load(null, "".toCharArray());
    return trustStore;
  }

  /**
   * Adds an X.509 certificate to the store under the given alias.
   */
  public static void addTrustedCertificates(String alias, KeyStore trustStore,
      byte[] certificate) throws KeyStoreException, CertificateException {
    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
    InputStream certificateInputStream = new ByteArrayInputStream(certificate);
    X509Certificate x509Certificate = (X509Certificate) certificateFactory
        .generateCertificate(certificateInputStream);
    // An existing certificate entry under the same alias is replaced by this one.
    trustStore.setCertificateEntry(alias, x509Certificate);
  }
}
