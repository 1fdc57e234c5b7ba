package com.fensatia.sdk.internal;

/**
 * Deciphers a block of two 16-bit words with a 16-round, TEA-like cipher
 * and a four-part key.
 */
public final class CharDecipher {
	public static void decipherBlock(char[] bytes, char keyMsw, char keyLsw,
			char keyLtw, char keyBsw)
	{
		char DELTA = 0x9E37;
		// sum after 16 rounds of adding DELTA, truncated to 16 bits
		char sum = 0xE370;

		for(int i = 0; i < 16; ++i) {


			bytes[1] -= ((bytes[0] << 4) + keyLtw )
					^ (bytes[0] + sum) ^ ((bytes[0] >>> 5) + keyBsw);

			bytes[0] -= ((bytes[1] << 4) + keyMsw)
						^ (bytes[1] + sum) ^ ((bytes[1] >>> 5) + keyLsw);
			sum -= DELTA;

		}
	}
}
