/*
 * Extends a stored DER certificate with a private key. writeTo emits the certificate as the
 * superclass does and appends the private key through KeyTypeRegistry, and readFrom reads both
 * back in that order. The private key starts as an empty DER private key but may be any registered
 * type.
 */
package com.fensatia.sdk.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Serializable DER X.509 certificate together with its private key.
 */
public class KeyDERX509CertificateWithPrivateKey extends KeyDerCertificate {
	protected SerializableKey privateKey = new SerializableDERX509PrivateKey();

	public KeyDERX509CertificateWithPrivateKey() {

	}

	public KeyDERX509CertificateWithPrivateKey(byte[] encoded, SerializableKey privateKey) {
		super(encoded);
		this.privateKey = privateKey;
	}

	public final SerializableKey getPrivateKey() {
		return this.privateKey;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		} else {
			final KeyDERX509CertificateWithPrivateKey other = (KeyDERX509CertificateWithPrivateKey) obj;
			if (!ByteArrayUtil.arraysEqual(this.encoded, other.encoded)) {
				return false;
			}
			if (this.privateKey != other.privateKey
					&& (this.privateKey == null || !this.privateKey.equals(other.privateKey))) {
				return false;
			}
			return true;
		}
	}

	@Override
	public int hashCode() {
		int hash = 213;
		int count = this.encoded.length;
		for (int i = 0; i < count; i++) {
			hash += this.encoded[i] << i % 4;
		}
		// The certificate bytes use the same position-shifted sum as the other byte keys before
		// the total is scaled by 71 and the key hash is added.
		hash *= 71;
		hash += this.privateKey != null ? this.privateKey.hashCode() : 0;
		return hash;
	}

	@Override
	public String toString() {
		return "KeyDERX509CertificateWithPrivateKey{" + "certificate=" + HexStringCodec.toHexString(this.encoded)
				+ ", privateKey=" + this.privateKey + '}';
	}

	@Override
	public final void writeTo(final DataOutputStream out) throws IOException {
		// The superclass data must come first, because readFrom consumes it with super.readFrom
		// before reading the private key.
		super.writeTo(out);
		KeyTypeRegistry.registry.writeExternalizable(out, this.privateKey);
	}

	@Override
	public final void readFrom(final DataInputStream in) throws IOException {
		super.readFrom(in);
		this.privateKey = (SerializableKey) KeyTypeRegistry.registry.readExternalizable(in);

	}

	@Override
	public final boolean isValid() {
		// privateKey must be non-null here; it is only checked when the certificate part is valid.
		return super.isValid() && this.privateKey.isValid();
	}
}
