/*
 * Encrypts and decrypts byte arrays with AES in GCM mode under one fixed key, using a layout of a
 * 12-byte IV followed by the ciphertext and its 128-bit tag. Both directions stream the bytes
 * through a CipherInputStream in transform.
 */
package com.fensatia.sdk.internal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class AesGcmCipher implements BlockTransform
{
    private final SecretKey key;

    public AesGcmCipher(SecretKey key)
    {
        this.key = key;
    }

    @Override
    public final byte[] encrypt(final byte[] plain) throws Exception
    {
        final Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        // Initialising without parameters lets the provider pick a fresh IV, which is read back
        // and prepended; for example, a 10-byte input yields 12 + 10 + 16 = 38 bytes.
        aes.init(Cipher.ENCRYPT_MODE, key);
        return ByteArrayUtil.concat(aes.getIV(), transform(plain, aes));
    }

    @Override
    public final byte[] decrypt(final byte[] cipher) throws Exception
    {
        final Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes are taken as the IV, and the rest, tag included, is what gets
        // decrypted.
        final byte[] iv = ByteArrayUtil.subArray(cipher, 0, 12);
        final GCMParameterSpec params = new GCMParameterSpec(128, iv);
        aes.init(Cipher.DECRYPT_MODE, key, params);
        final int length = cipher == null ? 0 : cipher.length - 12;
        return transform(ByteArrayUtil.subArray(cipher, 12, length), aes);
    }

    private static byte[] transform(final byte[] source, final Cipher cipher) throws IOException
    {
        final InputStream input = new ByteArrayInputStream(source);
        final InputStream proxy = new CipherInputStream(input, cipher);
        final byte[] result = new byte[cipher.getOutputSize(source.length)];
        int total = 0;
        int size;
        while ((size = proxy.read(result, total, result.length)) != -1)
        {
            total += size;
        }
        input.close();
        return result;
    }
}
