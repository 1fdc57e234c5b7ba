/*
 * Block cipher contract: init with direction and key, then process fixed-size blocks at given
 * offsets.
 */
package com.fensatia.sdk.internal;

/** A block cipher engine. */
public interface BlockCipherEngine {
    void init(boolean forEncryption, EncodedPublicKey key);

    int getBlockSize();

    int processBlock(byte[] in, int inOff, byte[] out, int outOff);
}
