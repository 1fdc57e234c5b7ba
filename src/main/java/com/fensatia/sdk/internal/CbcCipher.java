/*
 * AES in CBC mode with PKCS7 padding, plugged into SymmetricCipher; initCipher must run first,
 * because the other methods all use the cipher it builds and fail on null before that.
 */
package com.fensatia.sdk.internal;

final class CbcCipher extends SymmetricCipher {
	private BufferedBlockCipher cipher;

	public CbcCipher(CipherMode mode, EncodedPublicKey keyInfo, byte[] iv) {
		super(mode, keyInfo, iv);
	}

	@Override
	final void initCipher() {
		CbcBlockCipher cbcCipher = new CbcBlockCipher(new AesEngine());
		cipher = new PaddedBufferedBlockCipher(cbcCipher, new Pkcs7Padding());
		// The direction comes from mode.encrypting, and key and iv are the SymmetricCipher fields
		// set in the constructor.
		cipher.init(mode.encrypting, new ParametersWithIv(key, iv));
	}

	@Override
	final int getOutputSize(int inLen) {
		return cipher.getOutputSize(inLen);
	}

	@Override
	final int update(byte[] input, int inLen, byte[] output) {
		return cipher.processBytes(input, 0, inLen, output);
	}

	@Override
	final int doFinal(byte[] encBuf, int outOff) throws CryptoException, IllegalStateException, TagMismatchException {
		return cipher.doFinal(encBuf, outOff);
	}

	@Override
	final String getModeName() {
		return "CBC";
	}
}
