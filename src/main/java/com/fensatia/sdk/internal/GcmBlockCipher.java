/*
 * Adapts Bouncy Castle's GCM mode to AeadCipher. init must come before any processing,
 * processBytes reads and writes from offset 0, and doFinal appends the tag when encrypting and
 * checks it when decrypting.
 */
package com.fensatia.sdk.internal;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.modes.GCMModeCipher;

/** GCM over a block engine; exposes direction, buffered bytes and tag length (bytes). */
public final class GcmBlockCipher implements AeadCipher {
    private final GCMModeCipher bc;
    public boolean forEncryption;
    public int bufferedLength;
    public int macSize;

    public GcmBlockCipher(AesEngine engine) {
        bc = org.bouncycastle.crypto.modes.GCMBlockCipher.newInstance(engine.bc);
    }

    @Override
    public void init(boolean forEncryption, AeadParams params) {
        bc.init(forEncryption, params.bc());
        // These public fields are what GcmContentCipher reads to size its buffers; macSize is set
        // to 16 bytes whatever the parameters hold.
        this.forEncryption = forEncryption;
        this.bufferedLength = 0;
        this.macSize = 16;
    }

    @Override
    public int getOutputSize(int len) {
        // When decrypting this subtracts the 16-byte tag; for example, 36 input bytes give 20.
        return bc.getOutputSize(len);
    }

    @Override
    public int processBytes(byte[] in, int len, byte[] out) {
        return bc.processBytes(in, 0, len, out, 0);
    }

    @Override
    public int doFinal(byte[] out, int outOff) throws TagMismatchException {
        try {
            return bc.doFinal(out, outOff);
        } catch (InvalidCipherTextException e) {
            // A failed tag check becomes TagMismatchException carrying Bouncy Castle's message, so
            // callers need not handle Bouncy Castle exceptions.
            throw new TagMismatchException(e.getMessage());
        }
    }
}
