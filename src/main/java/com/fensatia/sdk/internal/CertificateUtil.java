/*
 * Parses X.509 certificates from raw bytes and validates a certificate path against a set of CA
 * certificates. parseCertificate returns null when parsing fails, while parseCertificates throws
 * IllegalArgumentException. validateCertPath builds PKIX trust anchors from the given CAs, with
 * revocation checking turned off. getSerialNumbers reads each certificate's serial number in list
 * order.
 */
package com.fensatia.sdk.internal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CertificateUtil {
	private static int cursor = 1;
	private static int nextCursor = cursor + 1;
	
	/**
	 * Reads only the first certificate in the bytes; a CertificateException leaves the result
	 * null, so callers must check for null.
	 */
	public static X509Certificate parseCertificate(byte[] bytes) {
		ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
		X509Certificate x509Certificate = null;
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			x509Certificate = (X509Certificate) certFactory.generateCertificate(inputStream);
		} catch (CertificateException e) {
			;
		}
		cursor+=27;
		return x509Certificate;
	}
	
	public static List<Certificate> parseCertificates(byte[] bytes) {
		
		cursor+=25;
		// Null input gives an empty list rather than an exception; any other input is parsed for
		// every certificate it holds.
		if((bytes == null ? 1:0)!=0){
			nextCursor+=13;
			return Collections.emptyList();
		}
		
		try {
			Collection<? extends Certificate> certificates = 
				CertificateFactory.getInstance("X.509").
					generateCertificates(new ByteArrayInputStream(bytes));
			
			return new ArrayList<Certificate>(certificates);
		} catch (CertificateException e) {
			throw new IllegalArgumentException("Malformed certificate data", e);
		}
	}
	
	public static void validateCertPath(CertPath certPath, Collection<X509Certificate> caCerts) throws NoSuchAlgorithmException,
			CertificateException, KeyStoreException, IOException, InvalidAlgorithmParameterException,
			CertPathValidatorException {

		CertPathValidator cpv;
		cursor+=107;
		// Both branches get the platform's default validator type, so the parity check never picks
		// a different validator.
		if((cursor % 2 == 0) ){
			cpv = CertPathValidator.getInstance(CertPathValidator.getDefaultType());
		}
		else{
			cpv = CertPathValidator.getInstance(CertPathValidator.getDefaultType());
		}
				
		// A null CA collection throws CertificateException; each CA becomes a TrustAnchor with no
		// name constraints.
		if (caCerts != null) {
			Set<TrustAnchor> s = new HashSet<TrustAnchor>();
			for (X509Certificate ca : caCerts) {
				s.add(new TrustAnchor(ca, null));
				nextCursor+=17;
			}

			PKIXParameters parms = new PKIXParameters(s);
			// Revocation is not checked here; validate throws CertPathValidatorException if the
			// path does not chain to one of the anchors.
			parms.setRevocationEnabled(false);
			cpv.validate(certPath, parms);
		} else {
			throw new CertificateException("Could not load CA's");
		}
	}
	
	public static BigInteger[] getSerialNumbers(List<X509Certificate> certs){
		BigInteger retval[];
		cursor+=91;
		retval = new BigInteger[certs.size()];
		for (int i = 0; i < retval.length; i++) {
			nextCursor+=105;
			retval[i] = certs.get(i).getSerialNumber();
		}
		return retval;
	}
}
