/*
 * Converts to Bouncy Castle RSAKeyParameters on each bc() call, carrying the private flag along.
 */
package com.fensatia.sdk.internal;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;

import java.math.BigInteger;

/** RSA key: modulus and (public or private) exponent. */
public class AsymmetricKeyParameter implements AlgorithmParams {
    /**
     * Tells Bouncy Castle which exponent this is; a public key has it false.
     */
    public final boolean isPrivate;
    public final BigInteger modulus;
    public final BigInteger exponent;

    public AsymmetricKeyParameter(boolean isPrivate, BigInteger modulus, BigInteger exponent) {
        this.isPrivate = isPrivate;
        this.modulus = modulus;
        this.exponent = exponent;
    }

    @Override
    public CipherParameters bc() {
        return new RSAKeyParameters(isPrivate, modulus, exponent);
    }
}
