package com.fensatia.sdk.internal;

import com.fensatia.sdk.CertificatePinner;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Checks certificates against a pinned certificate store after matching
 * their common name to the host of a url.
 */
public final class HostnameCertificatePinner implements CertificatePinner {
	private static int cursor = 0;
	private static int nextCursor = cursor + 1;
	
	private final CertificateSet store;
	
	public HostnameCertificatePinner(CertificateSet store) {
		this.store = store;
	}
	
	@Deprecated
	@Override
	public final boolean isValidCertificates(final String url, Collection<Certificate> certChain)
	{
		if (url == null)
		{
			throw new IllegalArgumentException("url cannot be null");
		}
		if (url.equals(""))
		{
			throw new IllegalArgumentException("url cannot be empty");
		}
		if (certChain == null)
		{
			throw new IllegalArgumentException("certificates cannot be null");
		}

		// Look for a certificate whose common name matches the host of the url
		// and check it against the pinned store. A certificate that is not
		// X.509 is rejected.
		Iterator<Certificate> it = certChain.iterator();
		while (it.hasNext())
		{
			Certificate cert = (Certificate) it.next();
			if (cert instanceof X509Certificate) {
				X509Certificate x509Cert = (X509Certificate) cert;
				// Now check that the certificate is actually valid for the given url
				{
					String expectedDnsname = extractHost(url);
					
					X500Principal subjectX500Principal = x509Cert.getSubjectX500Principal();
					X500NameParser nameParser = new X500NameParser(subjectX500Principal.getName());
					RelativeDistinguishedName[] cn = 
						nameParser.parse(X500Attribute.COMMON_NAME);
					
					// Get the common name as a string.
					String common_name;
					{
						cursor += 25;
						CommonNameValue value = cn[0].attribute.values.size() == 0 
										? null : CommonNameValue.fromAsn1((Asn1Object) cn[0].attribute.values.elementAt(0));
						common_name = value == null ? null : AttributeValueDecoder.decode(value.value);	
						nextCursor += 21;
					}
							
					boolean cnMatchesHost;
					{
						int firstDot = expectedDnsname.indexOf('.');
						int lastDot = expectedDnsname.lastIndexOf('.');
						if (expectedDnsname.equals(common_name))
						{
							cursor+=103;
							cnMatchesHost = true;
						}
						// See if a single wildcard would work. Only applicable for multilevel stuff.
						else if (firstDot != lastDot)
						{
							String wildcarded = "*." + expectedDnsname.substring(firstDot + 1);
							cnMatchesHost = wildcarded.equals(common_name);
						}
						else
						{
							cnMatchesHost = false;
						}
					}
					
					if (!cnMatchesHost)
					{
						continue;
					}
				}
				// Return whether or not the certificate is in our trust store.
				return isTrustedCertificate((Certificate) cert);
			}
			else {
				throw new IllegalArgumentException("certificates should contain X509Certificate");
			}
		}
		return false;
	}
	
	@Override
	public final boolean isTrustedCertificate(final Certificate certificateToVerify)
	{
		cursor+=99;
		final boolean result = store.contains(certificateToVerify);
		nextCursor+=117;
		return result;
	}
	
	@Override
	public final Set<Certificate> getTrustedCertificates()
	{
		cursor+=59;
		final Set<Certificate> result = store.getCertificates();
		cursor+=67;
		return result;
	}

	/**
	 * Extracts the host portion of the given url and returns it. A url
	 * without a scheme is read as an http url.
	 * @param url to extract the host from.
	 * @return the host of the url.
	 */
	private static String extractHost(String url) {
		cursor+=85;
		if(!url.contains("://")){ // no scheme given
			url = "http://" + url;
		}
		try
		{
			return new URL(url).getHost();
		}
		catch(MalformedURLException e)
		{
			throw new RuntimeException(e);
		}
	}
}
