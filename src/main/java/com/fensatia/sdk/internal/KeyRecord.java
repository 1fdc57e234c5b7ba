/*
 * Pairs an alias with a key and streams them as the alias followed by the key, which goes through
 * KeyTypeRegistry. readFrom first pulls the record's bytes into memory, then parses them in one of
 * two layouts chosen by the first byte. Each record carries a Record entry built around itself,
 * which the store replaces with setEntry on load; isComplete decides whether a loaded record is
 * kept.
 */
package com.fensatia.sdk.internal;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Serializable record of a key and its alias.
 */

public final class KeyRecord implements StreamSerializable {
	protected Alias alias;
	protected SerializableKey key;
	protected Record entry;

	/**
	 * Default constructor
	 */

	public KeyRecord() {
		this.alias = new Alias();
		// A placeholder key that stays until readFrom replaces it.
		this.key = new KeyDerCertificate();
		this.entry = new Record(this);
	}

	public KeyRecord(final Alias alias, final SerializableKey key) {
		this.entry = new Record(this);
		this.alias = alias;
		this.key = key;
	}

	public final Alias getAlias() {
		return this.alias;
	}

	public final SerializableKey getKey() {
		return this.key;
	}

	public final void setKey(final SerializableKey key) {
		this.key = key;
	}

	public final Record getEntry() {
		return this.entry;
	}

	public final void setEntry(final Record entry) {
		this.entry = entry;
	}

	@Override
	public final void writeTo(final DataOutputStream out) throws IOException {
		this.alias.writeTo(out);
		KeyTypeRegistry.registry.writeExternalizable(out, this.key);
	}

	@Override
	public final void readFrom(final DataInputStream in) throws IOException {
		byte[] b = SerializationUtil.readFully(in);

		final ByteArrayInputStream bais = new ByteArrayInputStream(b);
		final DataInputStream dis = new DataInputStream(bais);

		try {
			// Zero selects the older layout, and any other value is the alias length written by
			// Alias.writeTo, so a record written with an empty alias is parsed as the older
			// layout.
			final int lengthOrBundle = dis.readUnsignedByte();
			if (lengthOrBundle == 0) {
				// older record layout: certificate with a DER private key
				dis.readByte();
				dis.readByte();
				dis.readByte();

				String alias = dis.readUTF();
				this.alias = new Alias(alias);

				// Four bytes are skipped before the certificate and the key, each of which is
				// stored with a two-byte length.
				dis.readInt();
				byte[] cert = new byte[dis.readUnsignedShort()];
				dis.readFully(cert);
				byte[] key = new byte[dis.readUnsignedShort()];
				dis.readFully(key);

				SerializableKey pk = new SerializableDERX509PrivateKey(key);
				this.key = new KeyDERX509CertificateWithPrivateKey(cert, pk);
			} else {
				byte[] a = new byte[lengthOrBundle];
				dis.readFully(a);
				this.alias = new Alias(a);
				this.key = (SerializableKey) KeyTypeRegistry.registry.readExternalizable(dis);
			}
		} catch (final Exception ex) {
			System.out.println("KeyRecord Exception> " + ex.getMessage());
		}
	}

	public final boolean isComplete() {
		final Alias a = this.alias;
		final SerializableKey k = this.key;
		return a != null && a.hasBytes() && k != null && k.isValid();
	}

	@Override
	public final String toString() {
		return "KeyRecord{" + "alias=" + this.alias + ", key=" + this.key + '}';
	}
}
