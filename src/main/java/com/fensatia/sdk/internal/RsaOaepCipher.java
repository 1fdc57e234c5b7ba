/*
 * Unwraps a key encrypted with RSA-OAEP, using SHA-256 for both the digest and MGF1 and the
 * default empty label. decryptKey loads the shared OAEP spec into AlgorithmParameters. It passes
 * those to a Cipher in decrypt mode, so MGF1 is set to SHA-256 instead of being left to the
 * provider's default for that transformation name.
 */
package com.fensatia.sdk.internal;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Represents the RSA OAEP cipher.
 */
public final class RsaOaepCipher {

    private static int stateA;
    private static int stateC = 1;
    /**
     * 65537 is the common RSA public exponent.
     */
    public static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537);
    /**
     * The digest, MGF1 hash and label must match what the sender used, or unwrapping fails.
     */
    private static final AlgorithmParameterSpec OAEP_PARAMS = new OAEPParameterSpec(
            "SHA-256",
            "MGF1",
            MGF1ParameterSpec.SHA256,
            PSource.PSpecified.DEFAULT);

    static {
        int i = stateA + 79;
        stateC = i % 128;
        int i1 = i % 2;
    }

    public final SecureRandom random;

    public RsaOaepCipher(SecureRandom random) {
        this.random = random;
    }

    public static byte[] decryptKey(PrivateKey privateKey, byte[] payload) throws
            NoSuchAlgorithmException,
            InvalidParameterSpecException,
            NoSuchPaddingException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            BadPaddingException,
            IllegalBlockSizeException {
        int i = stateA + 123;
        stateC = i % 128;
        int i2 = i % 2;
        AlgorithmParameters params = AlgorithmParameters.getInstance("OAEP");
        params.init(OAEP_PARAMS);
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey, params);
        // doFinal throws BadPaddingException when the OAEP padding does not check out, such as
        // with the wrong private key or altered bytes.
        byte[] cipherText = cipher.doFinal(payload);
        int i3 = stateC + 115;
        stateA = i3 % 128;
        if (i3 % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return cipherText;
    }
}
