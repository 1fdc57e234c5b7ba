/*
 * A Digest backed by Bouncy Castle's MD5, giving 16-byte hashes.
 */
package com.fensatia.sdk.internal;

public final class Md5Digest extends Digest {
    public Md5Digest() {
        super(new org.bouncycastle.crypto.digests.MD5Digest());
    }
}
