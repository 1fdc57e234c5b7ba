package com.fensatia.sdk.internal;

/**
 * Serialization behavior for cryptographic material.
 */
public abstract class SerializableKey implements StreamSerializable {
	/**
	 * @return True if the object is complete.
	 */
	public abstract boolean isValid();
}
