/*
 * Initialised for one direction, it then transforms a byte range into a new array per block.
 */
package com.fensatia.sdk.internal;

/** An asymmetric block cipher. */
public interface AsymmetricBlockCipher {
    void init(boolean forEncryption, AlgorithmParams params);

    byte[] processBlock(byte[] in, int inOff, int len) throws TagMismatchException;
}
