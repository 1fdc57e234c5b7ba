package com.fensatia.sdk.internal;

/**
 * Cipher direction; encrypting is passed to the engine init calls.
 */
public enum CipherMode {
	ENCRYPT(true), DECRYPT(false);

	protected final boolean encrypting;

	CipherMode(boolean encrypting) {
		this.encrypting = encrypting;
	}
}
