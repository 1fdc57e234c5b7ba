/*
 * Holds a key alias as raw bytes and streams it as a one-byte length followed by those bytes.
 * Equality and the hash both follow the byte contents, which lets an alias serve as a Hashtable
 * key for stored records.
 */
package com.fensatia.sdk.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Serializable alias of a stored key.
 */

public class Alias implements StreamSerializable {
	protected byte[] aliasBytes = new byte[0];

	/**
	 * Default constructor
	 */

	public Alias() {
	}

	public Alias(final String alias) {
		this.aliasBytes = alias.getBytes();
	}

	public Alias(final byte[] alias) {
		this.aliasBytes = alias;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		} else {
			final Alias other = (Alias) obj;

			if (!ByteArrayUtil.arraysEqual(this.aliasBytes, other.aliasBytes)) {
				return false;
			}

			return true;
		}
	}

	@Override
	public int hashCode() {
		int hash = 7;

		final int count = this.aliasBytes.length;
		for (int i = 0; i < count; i++) {
			// Each byte is sign-extended and shifted left by its position mod 4, so bytes {1, 2}
			// give 7 + 1 + 4 = 12, which is returned as 334.
			hash += this.aliasBytes[i] << i % 4;
		}

		return hash + 322;
	}

	@Override
	public final void writeTo(final DataOutputStream out) throws IOException {
		final byte[] aliasBytes = this.aliasBytes;
		// Only the low eight bits of the length are written and readFrom reads them back unsigned,
		// so an alias round-trips only up to 255 bytes.
		out.writeByte(aliasBytes.length);
		out.write(aliasBytes);
	}

	@Override
	public final void readFrom(final DataInputStream in) throws IOException {
		final byte[] aliasBytes = new byte[in.readUnsignedByte()];
		in.readFully(aliasBytes);
		this.aliasBytes = aliasBytes;
	}

	public final boolean hasBytes() {
		final byte[] bytes = this.aliasBytes;
		return bytes != null && bytes.length > 0;
	}

	@Override
	public String toString() {
		return "Alias{" + "alias=" + new String(this.aliasBytes) + '}';
	}
}
