/*
 * Stores a KeySession as a key by streaming its fields in a fixed order: session id, creation
 * time, remote and local public key bytes, cipher key, MAC key and time offset. Each byte field
 * carries a one-byte length, so each must be at most 255 bytes, while both times are written as
 * eight-byte longs. readFrom must read in exactly the writeTo order, and it fills the session
 * already held rather than creating a new one.
 */
package com.fensatia.sdk.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Serializable Key interface implementation for ESocket session.
 */

public class KeyESocketSession extends SerializableKey {
	protected KeySession session = new KeySession();

	/**
	 * Constructor
	 */

	public KeyESocketSession() {
	}

	public KeyESocketSession(final KeySession session) {
		this.session = session;
	}

	public final KeySession getSession() {
		return this.session;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		} else {
			final KeyESocketSession other = (KeyESocketSession) obj;

			if (this.session != other.session && (this.session == null || !this.session.equals(other.session))) {
				return false;
			}

			return true;
		}
	}

	@Override
	public int hashCode() {
		int hash = 7;

		hash += this.session != null ? this.session.hashCode() : 0;

		return hash + 438;
	}

	@Override
	public final void writeTo(final DataOutputStream out) throws IOException {
		final KeySession item = this.session;
		// Every byte field and both public keys must be set before writing; a fresh KeySession
		// leaves macKey, cipherKey and both keys null.
		byte[] data = item.sessionId;
		out.writeByte(data.length);
		out.write(data);

		out.writeLong(item.createdMillis);

		data = item.remoteKey.key;
		out.writeByte(data.length);
		out.write(data);

		data = item.localKey.key;
		out.writeByte(data.length);
		out.write(data);

		data = item.cipherKey;
		out.writeByte(data.length);
		out.write(data);

		data = item.macKey;
		out.writeByte(data.length);
		out.write(data);

		out.writeLong(item.timeOffset);
	}

	@Override
	public final void readFrom(final DataInputStream in) throws IOException {
		// The held session is filled in place, so anything else holding that KeySession sees the
		// loaded values.
		final KeySession target = this.session;
		byte[] data = new byte[in.readUnsignedByte()];
		in.readFully(data);
		target.sessionId = data;

		target.createdMillis = in.readLong();

		data = new byte[in.readUnsignedByte()];
		in.readFully(data);
		target.remoteKey = new EncodedPublicKey(data);

		data = new byte[in.readUnsignedByte()];
		in.readFully(data);
		target.localKey = new EncodedPublicKey(data);

		data = new byte[in.readUnsignedByte()];
		in.readFully(data);
		target.cipherKey = data;

		data = new byte[in.readUnsignedByte()];
		in.readFully(data);
		target.macKey = data;

		target.timeOffset = in.readLong();
	}

	@Override
	public final boolean isValid() {
		// Only checks that a session object exists, not that its fields are filled.
		return this.session != null;
	}

	@Override
	public String toString() {
		return "KeyESocketSession{" + "session=" + this.session + '}';
	}
}
