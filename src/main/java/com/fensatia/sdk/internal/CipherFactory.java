package com.fensatia.sdk.internal;

public final class CipherFactory {
	/**
	 * Returns an initialised cipher whose mode depends only on v.
	 */
	public static SymmetricCipher createCipher(int v, CipherMode mode, EncodedPublicKey keyInfo, byte[] iv) {
		// Versions from 263 on use GCM, older ones CBC
		boolean gcm = v >= 263;

		SymmetricCipher cipher;
		if (gcm)
			cipher = new GcmCipher(mode, keyInfo, iv);
		else
			cipher = new CbcCipher(mode, keyInfo, iv);

		cipher.initCipher();
		return cipher;
	}
}
