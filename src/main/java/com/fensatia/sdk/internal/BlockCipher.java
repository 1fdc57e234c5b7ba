package com.fensatia.sdk.internal;

/**
 * Feistel block cipher over four 16-bit words, with 18 round keys and
 * four S-boxes.
 * 
 */
public final class BlockCipher {
	public static int[] cipherBlock(char[] block, int[] key, boolean encipher) {
		
		int i1 = block[0] << 16;
		i1 = i1 + block[1];
		
		int i2 = block[2] << 16;
		i2 = i2 + block[3];
		
		// decipher works the same, only the round keys are applied in reverse order.
		if (!encipher) {
			reverseKeys(key);	
		}
		
		for(int i = 0; i < 16; ++i) {
			int i3 = i1 ^ key[i];
			i1 = i2 ^ roundFunction(i3);
			i2 = i3;
		}

		i1 = i1 ^ key[16];
		i2 = i2 ^ key[17];

		// restore key order
		if (!encipher) {
			reverseKeys(key);	
		}
		
		block[0] = (char)(i2 >>> 16);
		block[1] = (char)i2;
		block[2] = (char)(i1 >>> 16);
		block[3] = (char)i1;
		
		return new int[]{i2, i1};
	}
	
	// reverses the key array in place
	static void reverseKeys(int[] key) {
		for(int j = 0; j < key.length/2; j++) {
			int tmp = key[j];
			key[j] = key[key.length - j - 1];
			key[key.length - j - 1] = tmp;
		}	
	}
	
	static int roundFunction(int i1) {
		CipherTables c = CipherTables.INSTANCE;			
		return (c.sBoxes[0][(i1>>>24)] + c.sBoxes[1][(i1>>>16)&0xff] ^ c.sBoxes[2][i1>>>8&0xff]) + c.sBoxes[3][i1&0xff];
	}
}
