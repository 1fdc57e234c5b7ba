/*
 * A Digest backed by a new Bouncy Castle SHA-256 instance.
 */
package com.fensatia.sdk.internal;

public final class Sha256Digest extends Digest {
    public Sha256Digest() {
        super(new org.bouncycastle.crypto.digests.SHA256Digest());
    }
}
