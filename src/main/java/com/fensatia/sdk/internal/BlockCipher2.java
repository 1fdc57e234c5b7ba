package com.fensatia.sdk.internal;

/** A block cipher engine. */
public interface BlockCipher2 {
    void init(boolean forEncryption, EncodedPublicKey key);

    int getBlockSize();

    int processBlock(byte[] in, int inOff, byte[] out, int outOff);
}
