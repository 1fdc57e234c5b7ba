/*
 * A Digest backed by a new Bouncy Castle SHA-384 instance.
 */
package com.fensatia.sdk.internal;

public final class Sha384Digest extends Digest {
    public Sha384Digest() {
        super(new org.bouncycastle.crypto.digests.SHA384Digest());
    }
}
