/*
 * Assigns each storable class the numeric id under which the shared registry tags it in the
 * stream, so that readExternalizable can rebuild the matching class. These ids form part of the
 * stored format.
 */
package com.fensatia.sdk.internal;

/**
 * Registration of class types for serialization.
 */

public final class KeyTypeRegistry {
	protected static final ExternalizableRegistry registry = new ExternalizableRegistry();

	static {
		registry.lookupClass(1, Alias.class);
		registry.lookupClass(2, KeyDerCertificate.class);
		registry.lookupClass(3, KeyDERX509CertificateWithPrivateKey.class);
		registry.lookupClass(4, SerializableDERX509PrivateKey.class);
		registry.lookupClass(5, KeyDERSubjectCSRAsymmetricKeyPair.class);
		registry.lookupClass(6, SerializableRSAKeyParameters.class);
		registry.lookupClass(7, SerializableRsaPrivateCrtKey.class);
		registry.lookupClass(8, KeyESocketSession.class);
		registry.lookupClass(9, KeyByteArray.class);
	}
}
