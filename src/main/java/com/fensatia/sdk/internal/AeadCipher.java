package com.fensatia.sdk.internal;

/** An AEAD cipher; input and output start at offset 0. */
public interface AeadCipher {
    void init(boolean forEncryption, AeadParams params);

    int getOutputSize(int len);

    int processBytes(byte[] in, int len, byte[] out);

    int doFinal(byte[] out, int outOff) throws TagMismatchException;
}
