package com.fensatia.sdk.internal;

import java.io.IOException;

/**
 * Interface for a one-shot transformation of an input buffer; SymmetricCipher implements it.
 */
public interface CipherOperation {
	byte[] process(byte[] input, int inputLength) throws IOException;
}
