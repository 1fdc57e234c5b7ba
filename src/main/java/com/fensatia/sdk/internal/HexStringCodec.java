package com.fensatia.sdk.internal;

import java.util.Vector;

public final class HexStringCodec {

	static char hexDigits[] ={'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};


	/**
	 * Replace occurrences of a substring with another.
	 */
	static public String replace(String string, String name, String value) {

		// Collects the resulting string.
		StringBuffer newString = new StringBuffer();
		int lastPosition = 0;

		// Iterate through the string.
		int position;
		// Matches never overlap, because the search resumes after each replaced occurrence. For
		// example, replacing "aa" in "aaa" makes one replacement and keeps the last 'a'.
		while ((position = string.indexOf(name, lastPosition)) >= 0) {

			newString.append(string.substring(lastPosition, position));
			newString.append(value);
			lastPosition = position + name.length();

		}

		// Add final chunk of string
		newString.append(string.substring(lastPosition));

		return newString.toString();

	}

	/**
	 * Converts string to bytes without internal sign-bit errors.
	 */
	public static byte[] stringToBytes(String s) {

		// Corner condition string error handling
		if (s == null) {

			return null;

		}

		// One byte per char, keeping only the low eight bits; for example, char 200 becomes byte
		// -56.
		byte[] result = new byte[s.length()];

		// Iterate and decompose bytes from string.
		for (int i = 0; i < s.length(); i++) {

			// Convert char to byte without value errors
			if ((int) s.charAt(i) >= 128) {

				int value = (int) s.charAt(i);

				value = value - 256;

				result[i] = (byte) value;

			} else {

				result[i] = (byte) s.charAt(i);

			}

		}

		return result;

	}

	/**
	 * Converts bytes to hex String.
	 */
	public static String toHexString(byte[] bytes) {

		// Return null on null input array.
		if (bytes == null)
			return null;

		else
			return encodeHex(bytes, bytes.length);

	}

	/**
	 * dataLength must not exceed data.length, or indexing throws.
	 */
	public static String encodeHex(byte data[], int dataLength) {

		// Return null on null input array.
		if (data == null)
			return null;

		// Declare on initialize containers.
		StringBuffer s = new StringBuffer(dataLength * 2);

		// Encode
		for (int i = 0; i < dataLength; i++) {

			// Each byte becomes two lowercase digits, high nibble first. The masks drop sign
			// extension, so -1 gives "ff".
			int j = (data[i] & 0xf0) >>> 4;

			s.append(hexDigits[j]);

			j = data[i] & 0xf;

			s.append(hexDigits[j]);

		}

		return s.toString();

	}

	/**
	 * Converts hex String to byte array.
	 */
	static public byte[] decodeHex(String hexString) {

		// Return null on null input String.
		if (hexString == null)
			return null;

		// Declare and initialize containers
		byte[] result = new byte[hexString.length() / 2];

		// Only strings of even length are decoded.
		if (hexString.length() % 2 == 0) {

			int highByte = 0;

			int hexLoc = 0;

			// For Loop iterating through input hex string.
			for (int i = 0; i < result.length; i++) {

				// Case is ignored, so "FF" and "ff" both decode to -1.
				int highChar = Character.toUpperCase(hexString.charAt(hexLoc++));

				if (highChar >= '0' && highChar <= '9') {

					highChar -= '0';

					highByte = highChar << 4;

				} else if (highChar >= 'A' && highChar <= 'F') {

					// Subtracting 'A' - 10 maps 'A' to 10; for example, 'C' (67) minus 55 gives
					// 12.
					highChar -= 'A' - 10;

					highByte = highChar << 4;

				}

				int lowByte = Character.toUpperCase(hexString.charAt(hexLoc++));

				if (lowByte >= '0' && lowByte <= '9') {

					lowByte -= '0';

					highByte += lowByte;

				} else if (lowByte >= 'A' && lowByte <= 'F') {

					lowByte -= 'A' - 10;

					highByte += lowByte;

				}

				// Values 128 to 255 are moved into byte range; for example, 255 becomes -1.
				if (highByte >= 128) {

					result[i] = (byte) (highByte - 256);

				} else {

					result[i] = (byte) highByte;

				}

			}

		}

		// Return decoded bytes
		return result;

	}


	/**
	 * Split string on dot.
	 */
	public static String[] splitOnDots(String input) {

		// A single dot separates segments and a doubled dot stands for one literal dot, so
		// "a.b..c" gives ["a", "b.c"]. Null input gives an empty array, and "" gives [""].
		Vector<String> v = new Vector<String>();
		String segment = "";
		boolean saw_dot = false;

		if (input != null) {

			int l = input.length(); // length of input
			String lastSegment = "";
			segment = "";           // current segment

			for (int i = 0; i < l; i++) {       // for each character
				char c = input.charAt(i);

				if (c == '.') {                 // If is a dot
					if (saw_dot) {
						segment += c;       // A doubled dot stands for a literal dot
						saw_dot = false;
					} else {
						saw_dot = true;
					}
				} else {                        // Else charachter is not a dot '.'
					if (saw_dot) {
						v.addElement(segment);
						segment = "";
						saw_dot = false;
					}
					segment += c;
				}
			}
			// A trailing single dot adds a final empty segment, so "a." gives ["a", ""].
			if (saw_dot) {
				v.addElement(segment);
			} else {
				lastSegment = segment;
			}
			v.addElement(lastSegment);
		}

		String[] result = new String[v.size()];
		if (v.size() > 0) {
			for (int i = 0; i < v.size(); i++) {
				result[i] = (String) v.elementAt(i);
			}
		}
		return result;
	}
}
