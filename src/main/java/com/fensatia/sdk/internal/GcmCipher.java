/*
 * AES-GCM implementation of SymmetricCipher; initCipher must run first, because every other method
 * uses the cipher it builds.
 */
package com.fensatia.sdk.internal;

final class GcmCipher extends SymmetricCipher {
	private AeadCipher cipher;

	public GcmCipher(CipherMode mode, EncodedPublicKey key, byte[] iv) {
		super(mode, key, iv);
	}

	@Override
	final void initCipher() {
		cipher = new GcmBlockCipher(new AesEngine());
		cipher.init(mode.encrypting, new AeadParams(key, iv, null));
	}

	@Override
	final int getOutputSize(int inLength) {
		return cipher.getOutputSize(inLength);
	}

	@Override
	final int update(byte[] buf, int length, byte[] encBuf) {
		return cipher.processBytes(buf, length, encBuf);
	}

	@Override
	final int doFinal(byte[] encBuf, int encBufOffset) throws CryptoException, IllegalStateException, TagMismatchException {
		// On decryption a failed tag check surfaces here as TagMismatchException, which
		// SymmetricCipher.process wraps in an IOException.
		return cipher.doFinal(encBuf, encBufOffset);
	}

	@Override
	final String getModeName() {
		return "GCM";
	}
}
