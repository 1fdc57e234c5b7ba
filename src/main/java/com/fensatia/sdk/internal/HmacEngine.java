package com.fensatia.sdk.internal;

/** State of an HMAC built by hand (OtpGenerator): digest, block length and the two pads. */
public final class HmacEngine {
    public final Digest digest;
    public final int blockLength = 64;
    public final int digestSize;
    public byte[] inputPad = new byte[64];
    public byte[] outputPad;

    public HmacEngine(Digest digest) {
        this.digest = digest;
        this.digestSize = digest.getDigestSize();
    }
}
