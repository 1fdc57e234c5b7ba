package com.fensatia.sdk.internal;

/** CBC mode over a block engine. */
public final class CbcBlockCipher {
    final org.bouncycastle.crypto.modes.CBCModeCipher bc;

    public CbcBlockCipher(AesEngine engine) {
        bc = org.bouncycastle.crypto.modes.CBCBlockCipher.newInstance(engine.bc);
    }
}
