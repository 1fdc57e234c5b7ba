/*
 * Decides whether a certificate is pinned for one host. It hashes the certificate's DER encoding
 * with SHA-1, Base64-encodes the digest without line wraps, and looks for that string in every
 * value set the settings store returns for the host. getCertificates always returns a new empty
 * set.
 */
package com.fensatia.sdk.internal;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Trusts a certificate when its SHA-1 fingerprint is among the values
 * stored for the host.
 */
public final class PinnedCertificateStore implements CertificateSet {
	private static int cursor = 1;
	private static int nextCursor = cursor + 1;
	
	private final String host;
	private final SettingsStore registry;
	public PinnedCertificateStore(String host, SettingsStore registry)
	{
		this.host = host;
		this.registry = registry;
	}
	
	@Override
	public final boolean contains(Certificate cert) {
		cursor+=19;
		String fingerprint = sha1Fingerprint(cert);
		// Each map value is a set of fingerprint strings; the first set that contains the
		// fingerprint ends the search with true.
		Collection<Set<String>> settings_set = registry.getValues(this.host).values();
		nextCursor+=19;
		for (Iterator<Set<String>> it = settings_set.iterator(); it.hasNext(); cursor+=105) {
			cursor+=21;
			if (it.next().contains(fingerprint))
			{
				nextCursor+=41;
				return true;
			}
		}

		return false;
	}
	
	@Override
	public final Set<Certificate> getCertificates() {
		final Set<Certificate> result = new HashSet<Certificate>();
		cursor+=107;
		return result;
	}
	
	private static String sha1Fingerprint(Certificate cert)
	{	
		cursor+=99;
		String fingerprint = null;
		// A null certificate, a missing SHA-1 provider or an encoding failure gives a null
		// fingerprint.
		if(cert != null)
		{
			
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				
				byte[] der = cert.getEncoded();			
				md.update(der, 0, der.length);
				byte[] digest = md.digest();
				fingerprint = bytesToUtf8(digest);
			
			} catch (NoSuchAlgorithmException e) {
				return null;
			} catch (CertificateEncodingException e) {
				return null;	
			}
			
			nextCursor+=51;
			
			
		}
		else{
			nextCursor+=7;
		}
		return fingerprint;
	}
	
	private static String bytesToUtf8(byte[] utf8Data) {
		// The digest becomes Base64 text, so decoding it as UTF-8 yields the ASCII fingerprint;
		// for example, a 20-byte SHA-1 digest gives 28 characters.
		utf8Data = Base64.encode(utf8Data, Base64.NO_WRAP);
		String utf8 = null;
		
		try {
			utf8 = new String(utf8Data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			utf8 = null;
		}
		
		cursor+=19;
		return utf8;
	}
	
}
