/*
 * A Digest backed by a new Bouncy Castle SHA-512 instance.
 */
package com.fensatia.sdk.internal;

public final class Sha512Digest extends Digest {
    public Sha512Digest() {
        super(new org.bouncycastle.crypto.digests.SHA512Digest());
    }
}
