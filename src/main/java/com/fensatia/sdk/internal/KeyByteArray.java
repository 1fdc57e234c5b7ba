/*
 * Keeps arbitrary setting key bytes as a storable key, streamed as a two-byte length followed by
 * the bytes. Equality and the hash follow the contents, and isValid accepts any non-empty array.
 */
package com.fensatia.sdk.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Serializable Key interface implementation for settings key bytes.
 */
public class KeyByteArray extends SerializableKey {
	protected byte[] bytes = new byte[0];

	/**
	 * Constructor
	 */
	public KeyByteArray() {
	}

	public KeyByteArray(final byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * Returns the held array itself, so changes made through it change this key.
	 */
	public final byte[] getBytes() {
		return bytes;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		} else {
			final KeyByteArray other = (KeyByteArray) obj;

			if (!ByteArrayUtil.arraysEqual(this.bytes, other.bytes)) {
				return false;
			}

			return true;
		}
	}

	@Override
	public int hashCode() {
		int hash = 7;

		final int count = this.bytes.length;
		for (int i = 0; i < count; i++) {
			// Uses the same position-shifted byte sum as Alias, but adds 574 at the end instead.
			hash += this.bytes[i] << i % 4;
		}

		return hash + 574;
	}

	@Override
	public final void writeTo(final DataOutputStream out) throws IOException {
		final byte[] bytes = this.bytes;
		// The length is cut to 16 bits and read back unsigned, so up to 65535 bytes round-trip.
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	@Override
	public final void readFrom(final DataInputStream in) throws IOException {
		final byte[] bytes = new byte[in.readUnsignedShort()];
		in.readFully(bytes);
		this.bytes = bytes;
	}

	@Override
	public final boolean isValid() {
		final byte[] bytes = this.bytes;
		return bytes != null && bytes.length > 0;
	}

	@Override
	public String toString() {
		return "KeyByteArray{" + "bytes=" + HexStringCodec.toHexString(this.bytes) + '}';
	}
}
