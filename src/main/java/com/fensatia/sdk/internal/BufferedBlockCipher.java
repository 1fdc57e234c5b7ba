/*
 * Wraps a Bouncy Castle buffered cipher used as init, then any number of processBytes calls, then
 * doFinal, with getOutputSize for sizing the output.
 */
package com.fensatia.sdk.internal;

import org.bouncycastle.crypto.InvalidCipherTextException;

/** A buffered block cipher mode. */
public class BufferedBlockCipher {
    final org.bouncycastle.crypto.BufferedBlockCipher bc;

    /**
     * Package-private, so only code in this package creates instances.
     */
    BufferedBlockCipher(org.bouncycastle.crypto.BufferedBlockCipher bc) {
        this.bc = bc;
    }

    public final void init(boolean forEncryption, AlgorithmParams params) {
        bc.init(forEncryption, params.bc());
    }

    public final int getOutputSize(int len) {
        return bc.getOutputSize(len);
    }

    public final int processBytes(byte[] in, int inOff, int len, byte[] out) {
        // Output always starts at offset 0 of out, so reusing the same array overwrites the
        // previous call's bytes unless the caller copies them.
        return bc.processBytes(in, inOff, len, out, 0);
    }

    public final int doFinal(byte[] out, int outOff) throws TagMismatchException {
        try {
            return bc.doFinal(out, outOff);
        } catch (InvalidCipherTextException e) {
            // A Bouncy Castle padding or tag failure surfaces as the SDK's TagMismatchException,
            // keeping only the message.
            throw new TagMismatchException(e.getMessage());
        }
    }
}
