/*
 * Bundles a DER subject, a certificate signing request, an RSA public key and a private key of any
 * registered type into one storable key. writeTo and readFrom must mirror each other. The subject
 * and the CSR each go as a two-byte length plus bytes, then the public key's own fields, then the
 * private key through KeyTypeRegistry, which lets readFrom rebuild its class. equals and hashCode
 * cover all four parts, and isValid needs every part present, non-empty and valid.
 */
package com.fensatia.sdk.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Serializable key pair together with its subject and certificate signing
 * request.
 */
public class KeyDERSubjectCSRAsymmetricKeyPair extends SerializableKey {
	/**
	 * DER-encoded subject
	 */
	protected byte[] subject = new byte[0];
	/**
	 * Certificate Signing Request
	 */
	protected byte[] csr = new byte[0];
	/**
	 * Always streamed as bare RSA fields with no type id, so readFrom can rebuild it directly.
	 */
	protected SerializableRSAKeyParameters publicKey = new SerializableRSAKeyParameters();
	/**
	 * Typed as any SerializableKey, so it travels through the registry with a type id; it starts
	 * as empty RSA parameters.
	 */
	protected SerializableKey privateKey = new SerializableRSAKeyParameters();

	public KeyDERSubjectCSRAsymmetricKeyPair() {
	}

	public KeyDERSubjectCSRAsymmetricKeyPair(byte[] subject, byte[] csr, SerializableRSAKeyParameters publicKey,
			SerializableKey privateKey) {
		this.subject = subject;
		this.csr = csr;
		this.publicKey = publicKey;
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
			final KeyDERSubjectCSRAsymmetricKeyPair other = (KeyDERSubjectCSRAsymmetricKeyPair) obj;

			if (!ByteArrayUtil.arraysEqual(this.subject, other.subject)) {
				return false;
			}

			if (!ByteArrayUtil.arraysEqual(this.csr, other.csr)) {
				return false;
			}

			// Passes when both refer to the same object or both are null; otherwise this side must
			// be non-null and equal the other.
			if (this.publicKey != other.publicKey
					&& (this.publicKey == null || !this.publicKey.equals(other.publicKey))) {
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
		int hash = 51;

		int count = this.subject.length;
		for (int i = 0; i < count; i++) {
			hash += this.subject[i] << i % 4;
		}

		// Multiplying by 17 between parts weights them differently, so the same bytes moved from
		// subject to csr usually change the hash.
		hash *= 17;

		count = this.csr.length;
		for (int i = 0; i < count; i++) {
			hash += this.csr[i] << i % 4;
		}

		hash *= 17;

		hash += this.publicKey != null ? this.publicKey.hashCode() : 0;

		hash *= 17;

		hash += this.privateKey != null ? this.privateKey.hashCode() : 0;

		return hash;
	}

	@Override
	public String toString() {
		return "KeyDERSubjectCSRAsymmetricKeyPair{" + "subject=" + HexStringCodec.toHexString(this.subject) + ", cSR="
				+ HexStringCodec.toHexString(this.csr) + ", publicKey=" + this.publicKey + ", privateKey="
				+ this.privateKey + '}';
	}

	@Override
	public final void writeTo(final DataOutputStream out) throws IOException {
		byte[] bytes = this.subject;
		out.writeShort(bytes.length);
		out.write(bytes);

		bytes = this.csr;
		out.writeShort(bytes.length);
		out.write(bytes);

		this.publicKey.writeTo(out);

		KeyTypeRegistry.registry.writeExternalizable(out, this.privateKey);
	}

	@Override
	public final void readFrom(final DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readUnsignedShort()];
		in.readFully(bytes);
		this.subject = bytes;

		bytes = new byte[in.readUnsignedShort()];
		in.readFully(bytes);
		this.csr = bytes;

		// A new instance is read into instead of the current one, so a publicKey object shared
		// with the constructor's caller is left untouched.
		this.publicKey = new SerializableRSAKeyParameters();
		this.publicKey.readFrom(in);

		this.privateKey = (SerializableKey) KeyTypeRegistry.registry.readExternalizable(in);
	}

	@Override
	public final boolean isValid() {
		final byte[] s = this.subject;
		final byte[] c = this.csr;
		final SerializableRSAKeyParameters p = this.publicKey;
		final SerializableKey r = this.privateKey;
		return s != null && s.length > 0 && c != null && c.length > 0 && p != null && p.isValid() && r != null
				&& r.isValid();
	}
}
