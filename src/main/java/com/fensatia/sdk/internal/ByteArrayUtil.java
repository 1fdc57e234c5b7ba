/*
 * Static helpers for byte arrays: whole-array and prefix comparison, a position-weighted byte sum,
 * concatenation, slicing, and big-endian encoding of a long.
 */
package com.fensatia.sdk.internal;

public final class ByteArrayUtil {

	public static boolean arraysEqual(byte[] byteArray1, byte[] byteArray2) {
		if (byteArray2 == byteArray1)
			return true;

		if (byteArray2 == null || byteArray1 == null)
			return false;
		if (byteArray1.length != byteArray2.length) {
			return false;
		}
		// Lengths already match, so comparing every byte of the first array decides equality; two
		// nulls were caught earlier by the identity check.
		return prefixEquals(byteArray1, byteArray2, byteArray1.length);
	}

	public static boolean prefixEquals(byte[] byteArray1, byte[] byteArray2,
			int numberOfFirstBytesToCompare) {
		if (byteArray2 == byteArray1)
			return true;

		if (byteArray2 == null || byteArray1 == null)
			return false;
		boolean areArraysEqual = true;
		// The caller must keep the count within both lengths or indexing throws; a count of zero
		// returns true.
		for (int byteIndex = 0; byteIndex < numberOfFirstBytesToCompare; byteIndex++) {
			areArraysEqual = byteArray1[byteIndex] == byteArray2[byteIndex];
			if (!areArraysEqual) {
				break;
			}
		}
		return areArraysEqual;
	}

	public static int sumBytes(byte[] bytes) {
		int sum = 0;
		for (int i = 0; i < bytes.length; i++) {

			// Each byte is sign-extended, then shifted left by 0 to 3 bits by position; e.g. five
			// bytes of 1 give 1+2+4+8+1 = 16.
			sum = sum + (bytes[i] << (i % 4));

		}
		return sum;
	}

	public static byte[] concat(byte[] array1, byte[] array2) {
		int lengthUnion = 0;

		// A single null array is treated as empty; only two nulls are rejected.
		if ((array1 == null) && (array2 == null)) {
			throw new RuntimeException(
					"Please initialize arrays for union.");
		}

		if (array1 != null) {
			lengthUnion = lengthUnion + array1.length;
		}

		if (array2 != null) {
			lengthUnion = lengthUnion + array2.length;
		}

		byte[] union = new byte[lengthUnion];

		int index = 0;

		if (array1 != null) {

			for (int count = 0; count < array1.length; count++) {

				union[index++] = array1[count];
			}
		}

		if (array2 != null) {

			for (int count = 0; count < array2.length; count++) {

				union[index++] = array2[count];
			}
		}
		return union;
	}

	public static byte[] subArray(byte[] array, int offset, int length) {

		if (array == null) {

			throw new RuntimeException(
					"Please initialize array before subbyte.");
		}

		// A negative offset or length is left to System.arraycopy or the allocation to reject.
		if (array.length < (offset + length)) {

			throw new RuntimeException(
					"Subbyte request exceeds availble bytes.");
		}

		byte[] subBytes = new byte[length];

		System.arraycopy(array, offset, subBytes, 0, length);

		return subBytes;
	}

	public static byte[] longToBytes(long l) {
		byte[] result = new byte[8];
		// Most significant byte first; e.g. 258 yields 0,0,0,0,0,0,1,2.
		result[0] = (byte)(l >> 56);
		result[1] = (byte)(l >> 48);
		result[2] = (byte)(l >> 40);
		result[3] = (byte)(l >> 32);
		result[4] = (byte)(l >> 24);
		result[5] = (byte)(l >> 16);
		result[6] = (byte)(l >> 8);
		result[7] = (byte)(l >> 0);
		return result;
	}
}
