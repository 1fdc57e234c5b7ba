/*
 * A Digest backed by a new Bouncy Castle SHA-1 instance.
 */
package com.fensatia.sdk.internal;

public final class Sha1Digest extends Digest {
    public Sha1Digest() {
        super(new org.bouncycastle.crypto.digests.SHA1Digest());
    }
}
