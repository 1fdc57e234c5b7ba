/*
 * Thin delegate to a Bouncy Castle AES engine, created once per instance.
 */
package com.fensatia.sdk.internal;

import org.bouncycastle.crypto.engines.AESEngine;

/** AES block engine. */
public final class AesEngine implements BlockCipherEngine {
    final org.bouncycastle.crypto.BlockCipher bc = AESEngine.newInstance();

    @Override
    public void init(boolean forEncryption, EncodedPublicKey key) {
        // Must run before processBlock, as the Bouncy Castle engine rejects blocks until
        // initialised.
        bc.init(forEncryption, key.bc());
    }

    @Override
    public int getBlockSize() {
        return bc.getBlockSize();
    }

    @Override
    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        // Transforms exactly one 16-byte AES block and returns that byte count.
        return bc.processBlock(in, inOff, out, outOff);
    }
}
