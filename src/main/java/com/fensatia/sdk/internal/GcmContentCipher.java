/*
 * Encrypts and decrypts content with AES in GCM mode, using a content key, a 12-byte IV and
 * additional authenticated data. Each call builds a fresh GcmBlockCipher. encrypt draws the IV
 * from the supplied SecureRandom and splits the cipher output into ciphertext and a trailing
 * 16-byte tag, returned as an EncryptedPayload. decrypt joins ciphertext and tag again and runs
 * the cipher in decrypt mode. In both directions the key bytes come from SecretKey.getEncoded and
 * are wrapped in an EncodedPublicKey.
 */
package com.fensatia.sdk.internal;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public final class GcmContentCipher {
    public final SecureRandom random;

    public GcmContentCipher(SecureRandom random) {
        this.random = random;
    }

    public final EncryptedPayload encrypt(SecretKey cek, byte[] plaintext, byte[] aad) throws TagMismatchException {
        // Encrypt the content

        final byte[] iv = new byte[12];
        // Each call gets a fresh random IV. Under GCM, reusing an IV with the same key breaks both
        // confidentiality and authenticity.
        random.nextBytes(iv);

        GcmBlockCipher cipher = new GcmBlockCipher(new AesEngine());
        cipher.init(true, new AeadParams(new EncodedPublicKey(cek.getEncoded()), iv, aad));

        byte[] output;
        // After init(true) this branch sizes the buffer as plaintext plus any buffered bytes plus
        // the MAC. For example, 20 plaintext bytes with nothing buffered and a 16-byte MAC give
        // 36.
        if (cipher.forEncryption) {
            int i2 = stateB + 99;
            stateD = i2 % 128;
            int i3 = i2 % 2;
            output = new byte[plaintext.length + cipher.bufferedLength + cipher.macSize];
        } else {
            output = new byte[plaintext.length + cipher.bufferedLength - cipher.macSize];
            int i4 = stateB + 67;
            stateD = i4 % 128;
            int i5 = i4 % 2;
        }
        // output has been initialized to the correct length
        int outputLen = cipher.processBytes(plaintext, plaintext.length, output);
        outputLen += cipher.doFinal(output, outputLen);

        // Extract the ciphertext and authentication tag from the cipher output
        final byte[] ciphertext = new byte[outputLen - 16];
        System.arraycopy(output, 0, ciphertext, 0, ciphertext.length);
        final byte[] tag = new byte[16];
        System.arraycopy(output, ciphertext.length, tag, 0, tag.length);

        return new EncryptedPayload(iv, ciphertext, tag);
    }

    /**
     * Expects the iv, ciphertext and tag laid out as encrypt returns them, and the same aad. The
     * decoded buffer is the input length minus the MAC size; for example, 20 + 16 input bytes with
     * nothing buffered give 20.
     */
    public static byte[] decrypt(SecretKey cek, EncryptedPayload payload, byte[] aad)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidParameterSpecException,
            TagMismatchException {
        GcmBlockCipher cipher = new GcmBlockCipher(new AesEngine());
        cipher.init(false, new AeadParams(new EncodedPublicKey(cek.getEncoded()), payload.iv, aad));

        // Ciphertext followed by tag restores the exact byte layout that the cipher produced in
        // encrypt.
        final byte[] input = ByteArrayUtil.concat(payload.ciphertext, payload.tag);
        byte[] decoded;
        if (cipher.forEncryption) {
            int i = input.length + cipher.bufferedLength + cipher.macSize;
            int i2 = stateD + 7;
            stateB = i2 % 128;
            int i3 = i2 % 2;
            decoded = new byte[i];
            int i4 = stateB + 27;
            stateD = i4 % 128;
            int i5 = i4 % 2;
        }
        else {
            decoded = new byte[input.length + cipher.bufferedLength - cipher.macSize];
        }

        final int outputLen = cipher.processBytes(input, input.length, decoded);
        // The count returned by doFinal is ignored, so the buffer is returned at its full computed
        // size.
        cipher.doFinal(decoded, outputLen);

        return decoded;
    }

    private static int stateB;
    private static int stateD = 1;
}
