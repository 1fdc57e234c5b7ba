package com.fensatia.sdk.internal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helper methods to check DER-encoded data.
 */
public final class DerLengthChecker {

	/**
	 * Check that the length of the entire input is consistent
	 * with the length encoded in the first bytes of its DER
	 * encoding.
	 */
	public static boolean hasValidDerLength(byte[] der) throws IOException {

		// Get stream for reading.
		InputStream in = new ByteArrayInputStream(der);

		// The tag is taken as a single byte. For an empty array, the next read returns -1 and the
		// check fails.
		in.read(); // skip type

		int lengthOctet = in.read();
		if (lengthOctet < 0)
			return false;

		int octetCount = 0;
		// The 0x80 indefinite form is rejected, and the long form allows at most four length
		// octets.
		if (lengthOctet == 0x80) {
			// indefinite length encoding
			return false;
		}
		else if (lengthOctet > 0x7f) {
			octetCount = lengthOctet & 0x7f;
			if (octetCount > 4)
				return false;

			int length = 0;
			for (int i = 0; i < octetCount; i++) {
				lengthOctet = in.read();
				if (lengthOctet < 0)
					return false;

				length = (length << 8) + lengthOctet;
			}
			// Four octets can overflow int; for example, 80 00 00 00 turns negative and is
			// rejected.
			if (length < 0)
				return false;

			lengthOctet = length;
		}

		// Remaining bytes must match the length exactly: 30 03 01 01 00 passes, and one extra
		// trailing byte fails.
		if (lengthOctet != in.available())
			return false;

		return true;
	}
}
