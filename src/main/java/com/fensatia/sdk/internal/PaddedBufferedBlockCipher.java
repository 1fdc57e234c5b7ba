/*
 * Combines a CBC cipher and PKCS#7 padding into Bouncy Castle's padded buffered cipher, which is
 * passed to the base class.
 */
package com.fensatia.sdk.internal;

/** A block cipher mode with padding. */
public final class PaddedBufferedBlockCipher extends BufferedBlockCipher {
    public PaddedBufferedBlockCipher(CbcBlockCipher cipher, Pkcs7Padding padding) {
        super(new org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher(cipher.bc, padding.bc));
    }
}
