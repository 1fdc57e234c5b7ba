/*
 * Thin wrapper over a Bouncy Castle digest. update feeds bytes, and doFinal writes the hash at
 * offset 0 and resets the digest, as Bouncy Castle does.
 */
package com.fensatia.sdk.internal;

/** A message digest (Bouncy Castle underneath). */
public class Digest {
    final org.bouncycastle.crypto.Digest bc;

    Digest(org.bouncycastle.crypto.Digest bc) {
        this.bc = bc;
    }

    public final int getDigestSize() {
        return bc.getDigestSize();
    }

    public final void update(byte[] in, int off, int len) {
        bc.update(in, off, len);
    }

    /**
     * out needs at least getDigestSize() bytes.
     */
    public final int doFinal(byte[] out) {
        return bc.doFinal(out, 0);
    }

    public final void reset() {
        bc.reset();
    }
}
