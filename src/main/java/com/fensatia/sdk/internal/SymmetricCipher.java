/*
 * Template for one-shot symmetric encryption or decryption. Subclasses supply the engine through
 * initCipher, getOutputSize, update and doFinal. process calls update and then doFinal over an
 * output buffer sized in advance. Any engine failure becomes an IOException naming the direction,
 * the hex IV and the mode.
 */
package com.fensatia.sdk.internal;

import java.io.IOException;
import java.util.Arrays;

abstract class SymmetricCipher implements CipherOperation {
	final EncodedPublicKey key;

	final byte[] iv;

	final CipherMode mode;

	SymmetricCipher(CipherMode mode, EncodedPublicKey key, byte[] iv) {
		this.mode = mode;
		this.key = key;
		this.iv = iv;
	}

	abstract int getOutputSize(int inputLength);

	@Override
	public final byte[] process(byte[] input, int inputLength) throws IOException {
		// The size is an upper bound taken before processing, so the bytes actually written can be
		// fewer.
		byte[] encBuf = new byte[getOutputSize(inputLength)];
		int encBufPos = 0;

		try {
			encBufPos = update(input, inputLength, encBuf);
			// doFinal writes after the bytes update produced, and its count is added to give the
			// total length.
			encBufPos += doFinal(encBuf, encBufPos);
		} catch (Exception ex) {
			String type = mode.encrypting ? "encryption" : "decryption";

			String info = "IV: " + HexStringCodec.toHexString(iv) + " Cipher: " + getModeName();
			throw new IOException("Symmetric " + type + " failed: " + ex.getMessage() + ". " + info);
		}

		// Only decryption trims to the written length, so a 32-byte buffer holding 27 bytes of
		// output becomes 27 bytes; encryption returns the buffer as sized.
		if (mode == CipherMode.DECRYPT) {
			if (encBuf.length != encBufPos)
				return Arrays.copyOfRange(encBuf, 0, encBufPos);
		}

		return encBuf;
	}

	abstract int doFinal(byte[] encBuf, int encBufPos) throws CryptoException, IllegalStateException, TagMismatchException;

	abstract int update(byte[] buf, int length, byte[] encBuf);

	abstract String getModeName();

	abstract void initCipher();
}
