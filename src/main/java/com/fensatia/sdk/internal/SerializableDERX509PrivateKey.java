/*
 * Holds a private key as opaque DER bytes, streamed as a two-byte length followed by the bytes.
 * Equality and the hash follow the contents, and isValid accepts any non-empty array.
 */
package com.fensatia.sdk.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Serializable DER-encoded private key.
 */
public class SerializableDERX509PrivateKey extends SerializableKey {
	protected byte[] privateKey = new byte[0];

	public SerializableDERX509PrivateKey() {
	}

	public SerializableDERX509PrivateKey(byte[] privateKey) {
		this.privateKey = privateKey;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		} else {
			final SerializableDERX509PrivateKey other = (SerializableDERX509PrivateKey) obj;

			if (!ByteArrayUtil.arraysEqual(this.privateKey, other.privateKey)) {
				return false;
			}

			return true;
		}
	}

	@Override
	public int hashCode() {
		int hash = 7;

		final int count = this.privateKey.length;
		for (int i = 0; i < count; i++) {
			// Each byte is shifted by its position mod 4, so bytes {3, 1, 1, 1, 1} give 7 + 3 + 2
			// + 4 + 8 + 1 = 25, which is returned as 113.
			hash += this.privateKey[i] << i % 4;
		}

		return hash + 88;
	}

	@Override
	public String toString() {
		return "SerializableDERX509PrivateKey{" + "privateKey=" + HexStringCodec.toHexString(this.privateKey) + '}';
	}

	@Override
	public final void writeTo(final DataOutputStream out) throws IOException {
		final byte[] bytes = this.privateKey;
		// The length is cut to 16 bits and read back unsigned, so keys up to 65535 bytes
		// round-trip.
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	@Override
	public final void readFrom(final DataInputStream in) throws IOException {
		final byte[] bytes = new byte[in.readUnsignedShort()];
		in.readFully(bytes);
		this.privateKey = bytes;
	}

	@Override
	public final boolean isValid() {
		final byte[] bytes = this.privateKey;
		return bytes != null && bytes.length > 0;
	}
}
