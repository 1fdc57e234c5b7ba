/*
 * Shares one SecureRandom across the SDK. It supplies random byte arrays, fixed-size IVs and keys,
 * and RSA key pairs converted into the SDK's own key types.
 */
package com.fensatia.sdk.internal;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/** The SDK's one SecureRandom, random bytes and RSA key generation. */
public final class SecureRandomUtil {
    /**
     * Created once when the class loads; every helper here draws from this instance.
     */
    private static final SecureRandom random = new SecureRandom();

    public static SecureRandom getRandom() {
        return random;
    }

    /**
     * A negative length throws NegativeArraySizeException, and zero returns an empty array.
     */
    public static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    public static byte[] randomBytesOf(int length) {
        return randomBytes(length);
    }

    /** A 128-bit session key half. */
    public static byte[] randomIv() {
        return randomBytes(16);
    }

    public static byte[] randomKey() {
        // 32 bytes, which is 256 bits.
        return randomBytes(32);
    }

    public static AsymmetricCipherKeyPair generateKeyPair(int bits) {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        // Sets the public exponent to 65537 and the certainty for the prime tests to 80; bits sets
        // the modulus size.
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), random, bits, 80));
        org.bouncycastle.crypto.AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        RSAKeyParameters pub = (RSAKeyParameters) pair.getPublic();
        RSAPrivateCrtKeyParameters k = (RSAPrivateCrtKeyParameters) pair.getPrivate();
        // Repackages Bouncy Castle's pair: the public half becomes a non-private
        // AsymmetricKeyParameter, and the private half keeps all its CRT parts.
        return new AsymmetricCipherKeyPair(new AsymmetricKeyParameter(false, pub.getModulus(), pub.getExponent()),
                new RsaCrtParams(k.getModulus(), k.getPublicExponent(), k.getExponent(), k.getP(), k.getQ(), k.getDP(),
                        k.getDQ(), k.getQInv()));
    }
}
