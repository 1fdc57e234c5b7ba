package com.fensatia.sdk.internal;

/** Stored database values mixed with a salt (each byte XOR the salt, cycled); an empty salt leaves them as they are. */
public final class SaltedRsaCipher implements BlockTransform {
    private final byte[] salt;

    public SaltedRsaCipher(byte[] salt) {
        this.salt = salt;
    }

    @Override
    public byte[] encrypt(byte[] data) {
        if (data == null || salt.length == 0) return data;
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) out[i] = (byte) (data[i] ^ salt[i % salt.length]);
        return out;
    }

    @Override
    public byte[] decrypt(byte[] data) {
        return encrypt(data);
    }
}
