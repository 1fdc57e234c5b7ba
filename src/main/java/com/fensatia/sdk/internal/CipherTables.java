package com.fensatia.sdk.internal;

import java.lang.reflect.Field;

/** The four S-boxes of the Blowfish cipher (BlockCipher), taken from Bouncy Castle's Blowfish engine. */
final class CipherTables {
    static final CipherTables INSTANCE = new CipherTables();
    final int[][] sBoxes = new int[4][];

    private CipherTables() {
        try {
            for (int i = 0; i < 4; i++) {
                Field f = org.bouncycastle.crypto.engines.BlowfishEngine.class.getDeclaredField("KS" + i);
                f.setAccessible(true);
                sBoxes[i] = (int[]) f.get(null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
