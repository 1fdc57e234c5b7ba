/*
 * Keeps the user certificate and its key in a MessageCodec store and caches both in memory. The
 * current record key is itself stored under userCertAliasName. loadStoredAlias resolves that key,
 * loadCertificate reads and checks the record on first access, and installCertificate validates a
 * new certificate, stores it under pendingCert, then repoints the alias. pendingCert must hold the
 * new record key before installCertificate runs.
 */
package com.fensatia.sdk.internal;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class CertificateStore {
	/**
	 * Default record key, used when no alias value is stored.
	 */
	private static byte[] userCertName = "eCertX509UserCert".getBytes();
	/**
	 * Key of the value that names the current certificate record.
	 */
	private static byte[] userCertAliasName = "eCertX509UserCertAlias".getBytes();

	/**
	 * Record key for the next install; set to null once the alias points at it.
	 */
	byte[] pendingCert;
	final MessageCodec storage;

	private FensatiaCertificate certificate;
	private byte[] certBytes;
	private byte[] storedAlias;
	
	public CertificateStore(MessageCodec storage) {
		this.storage = storage;
	}
	
	/**
	 * While nothing valid is stored, this returns null and retries the load on every call.
	 */
	public final byte[] getCertBytes() {
		if (certBytes == null)
			loadCertificate();

		return certBytes;
	}

	public final FensatiaCertificate getCertificate() {
		if (certificate == null)
			loadCertificate();

		return certificate;
	}

	/**
	 * Draws random keys until one has no stored record; a read error also ends the loop and
	 * returns that key.
	 */
	final byte[] randomUniqueSeed() {
		byte[] seed;
		while (true) {
			seed = SecureRandomUtil.randomKey();
			try {
				byte[] existing = storage.readRecord(seed);
				if (existing == null)
					break;
			} catch (EntryException ex) {
				ex.getMessage();
				break;
			}
		}
		return seed;
	}

	private void loadCertificate() {
		AsymmetricKeyParameter keyParameters = null;
		
		try {
			certBytes = storage.readRecord(loadStoredAlias());
			keyParameters = storage.readKeyParameters(loadStoredAlias());
		} catch (EntryException ex) {
			ex.getMessage();
		}

		// Both the bytes and the key must exist; clearing certBytes stops getCertBytes from
		// returning bytes with no certificate.
		if (certBytes == null || keyParameters == null) {
			certBytes = null;
			return;
		}

		FensatiaCertificate temp;
		try {
			temp = new FensatiaCertificate(new ByteArrayInputStream(certBytes), false, keyParameters);
		} catch (Exception ex) {
			ex.getMessage();
			certBytes = null;
			return;
		}

		// A record that parses but fails these checks is deleted, so it is not loaded again.
		if (temp.cacheable && temp.certificateType == 1) {
			certificate = temp;
		} else {
			certBytes = null;
			certificate = null;
			
			try {
				storage.deleteRecord(loadStoredAlias());
			} catch (EntryException | IOException ex) {}
		}
	}

	/**
	 * The order matters. The record is stored under pendingCert first, then the alias is switched,
	 * then the old record is deleted. No failure leaves the alias pointing at a missing record. An
	 * unparseable certificate throws without storing anything.
	 */
	final void installCertificate(byte[] certBytes, AsymmetricCipherKeyPair keyPair) throws HandshakeException {
		// A private key of another type fails this cast before anything is stored.
		RsaCrtParams params = (RsaCrtParams) keyPair.privateKey;
		
		FensatiaCertificate cert;
		try {
			cert = new FensatiaCertificate(new ByteArrayInputStream(certBytes), false, params);
		} catch (Exception ex) {
			throw new HandshakeException("Couldn't parse certificate", ex);
		}
		
		validateCertificate(cert);
		// With nothing stored this is null and any common name is accepted; the call may also
		// delete an invalid stored record.
		FensatiaCertificate oldCert = getCertificate();
		if (oldCert != null && !oldCert.commonName.equals(cert.commonName))
			throw new HandshakeException("Certificate renewal Common Name validation failed.");

		try {
			storage.storeCertificate(pendingCert, certBytes);
		} catch (Exception ex) {
			throw new HandshakeException("Couldn't persist certificate", ex);
		}

		// Read before the switch so its record can be deleted afterwards; with no alias stored,
		// this is userCertName.
		byte[] oldCertAlias = loadStoredAlias();
		try {
			storage.writeValue(userCertAliasName, pendingCert);
		} catch (EntryException | IOException ex) {
			// Removes the new record so that a failed switch leaves no unused record behind.
			try {
				storage.deleteRecord(pendingCert);
			} catch (EntryException | IOException ex2) {}

			throw new HandshakeException("Couldn't persist certificate", ex);
		}

		storedAlias = pendingCert;
		pendingCert = null;

		try {
			storage.deleteRecord(oldCertAlias);
		} catch (EntryException | IOException ex) {}

		this.certBytes = certBytes;
		certificate = cert;
	}

	private static void validateCertificate(FensatiaCertificate cert) throws HandshakeException {
		if (!cert.cacheable)
			throw new HandshakeException("Untrusted user certificate.");
		
		if (cert.certificateType != 1)
			throw new HandshakeException("User certificate not marked as user certificate.");
		
		// Sign and verify random data to check that the key pair belongs to the certificate
		Sha1Digest digest = new Sha1Digest();
		byte[] randomData = SecureRandomUtil.randomBytes(32);
		
		boolean verified = false;
		try {
			// Any exception in sign or verify counts as a failed check.
			verified = cert.verify(digest, randomData, cert.sign(digest, randomData));
		} catch (Exception ex) {}

		if (!verified)
			throw new HandshakeException("Certificate RSA key pair validation failed.");
	}

	/**
	 * Resolved once and then cached; a missing, empty or unreadable alias falls back to
	 * userCertName.
	 */
	private byte[] loadStoredAlias() {
		if (storedAlias == null) {
			try {
				storedAlias = storage.readValue(userCertAliasName);
			} catch (EntryException | IOException ex) {}
			if (storedAlias == null || storedAlias.length == 0)
				storedAlias = userCertName;
		}
		return storedAlias;
	}
}
