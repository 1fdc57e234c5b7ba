package com.fensatia.sdk.internal;

/**
 * Session properties and data elements.
 */

public final class KeySession {
	/**
	 * Create time in milliseconds.
	 */
	public long createdMillis;
	/**
	 * The sessionId in byte form.
	 */
	public byte[] sessionId;
	/**
	 * MAC key bytes for symmetric verification.
	 */
	public byte[] macKey;
	/**
	 * Cipher key bytes for symmetric encryption.
	 */
	public byte[] cipherKey;
	/**
	 * Time offset from server relative to client.
	 */
	public long timeOffset;
	/**
	 * Remote public key.
	 */
	public EncodedPublicKey remoteKey;
	/**
	 * Local key.
	 */
	public EncodedPublicKey localKey;

	/**
	 * Default Constructor
	 */

	public KeySession() {
		// Creation time is stamped at construction and replaced when KeyESocketSession reads a
		// stored session.
		this.createdMillis = System.currentTimeMillis();
		this.sessionId = new byte[0];

		// MAC and cipher keys start null, and the remote and local keys are left unset.
		this.macKey = null;
		this.cipherKey = null;
		this.timeOffset = 0L;
	}

	/**
	 * Business comparison of session properties.
	 * 
	 * @param obj the object to compare to
	 * @return true if the objects are or have equal session properties
	 */

	@Override
	public final boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		} else {
			final KeySession other = (KeySession) obj;

			// Every field takes part in equality; hashCode covers the same fields, so both must
			// change together.
			if (this.createdMillis != other.createdMillis) {
				return false;
			}

			if (!ByteArrayUtil.arraysEqual(this.sessionId, other.sessionId)) {
				return false;
			}

			if (this.localKey != other.localKey && (this.localKey == null || !this.localKey.equals(other.localKey))) {
				return false;
			}

			if (!ByteArrayUtil.arraysEqual(this.macKey, other.macKey)) {
				return false;
			}

			if (this.remoteKey != other.remoteKey
					&& (this.remoteKey == null || !this.remoteKey.equals(other.remoteKey))) {
				return false;
			}

			if (!ByteArrayUtil.arraysEqual(this.cipherKey, other.cipherKey)) {
				return false;
			}

			return this.timeOffset == other.timeOffset;
		}
	}

	/**
	 * Aggregate hash of all session property and data objects.
	 * 
	 * @return sum of property and data value hash codes.
	 */

	@Override
	public final int hashCode() {
		final int base = 415;
		final int multiplier = 83;

		int hash = base;

		final long ms = this.createdMillis;
		// Folds the long into an int by XOR of its high and low halves. Example: 0x100000002 gives
		// 2 ^ 1 = 3.
		hash += (int) (ms ^ ms >>> 32);

		hash *= multiplier;
		hash += ByteArrayUtil.sumBytes(this.sessionId);

		hash *= multiplier;
		hash += this.localKey != null ? this.localKey.hashCode() : 0;

		hash *= multiplier;
		hash += ByteArrayUtil.sumBytes(this.macKey);

		hash *= multiplier;
		hash += this.remoteKey != null ? this.remoteKey.hashCode() : 0;

		hash *= multiplier;
		hash += ByteArrayUtil.sumBytes(this.cipherKey);

		hash *= multiplier;
		final long offset = this.timeOffset;
		hash += (int) (offset ^ offset >>> 32);

		return hash;
	}

	/**
	 * @return A String representation of this Session. never null
	 */

	@Override
	public final String toString() {
		// Age is measured at call time, so two calls on one session can print different strings.
		return HexStringCodec.toHexString(this.sessionId) + " Age (ms): "
				+ (System.currentTimeMillis() - this.createdMillis) + " CurrentTimeMillisOffset: " + this.timeOffset;
	}
}
