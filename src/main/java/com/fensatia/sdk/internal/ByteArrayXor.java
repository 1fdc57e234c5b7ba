/*
 * XORs two equal-length arrays byte by byte into a new array; differing lengths throw
 * RuntimeException.
 */
package com.fensatia.sdk.internal;

public final class ByteArrayXor {

	public static byte[] xor(byte[] arrayOne, byte[] arrayTwo) {

		if (arrayOne.length != arrayTwo.length) {

			throw new RuntimeException("Length of byte arrays differ.");

		}

		byte[] result = new byte[arrayOne.length];

		for (int i = 0; i < arrayOne.length; i++) {

			result[i] = (byte) (arrayOne[i] ^ arrayTwo[i]);

		}

		return result;

	}

}
