package com.fensatia.sdk.internal;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class TrustedHttpsTransport extends HttpTransport {
	private final SSLSocketFactory sslSocketFactory;

	/**
	 * An empty list yields an empty key store, so no server certificate chain can be validated.
	 */
	public TrustedHttpsTransport(List<X509Certificate> trustedCerts) {
		this.sslSocketFactory = createSocketFactory(trustedCerts);
	}

	@Override
	public final byte[] post(String endpoint, byte[] request) throws IOException {
		URL url = new URL("https://" + endpoint);
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		connection.setSSLSocketFactory(sslSocketFactory);

		return sendPost(connection, request);
	}

	private static SSLSocketFactory createSocketFactory(List<X509Certificate> trustedCerts) {
		try {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null creates an empty key store; a KeyStore must be loaded before
			// entries can be added.
			keyStore.load(null, null);

			for (int i = 0; i < trustedCerts.size(); i++)
				keyStore.setCertificateEntry("CA" + String.valueOf(i), trustedCerts.get(i));

			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(keyStore);

			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered; a null SecureRandom selects
			// the default source.
			sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

			return sslContext.getSocketFactory();
		} catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | KeyManagementException ex) {
			// Checked setup failures surface from the constructor as an unchecked
			// RuntimeException.
			throw new RuntimeException(ex);
		}
	}
}
