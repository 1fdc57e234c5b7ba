/*
 * Holds an RSA private key with its CRT components and converts it to Bouncy Castle's CRT private
 * key on request.
 */
package com.fensatia.sdk.internal;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.math.BigInteger;

/** RSA private key in CRT form. */
public final class RsaCrtParams extends AsymmetricKeyParameter {
    public final BigInteger publicExponent;
    public final BigInteger privateExponent;
    public final BigInteger p;
    public final BigInteger q;
    public final BigInteger dP;
    public final BigInteger dQ;
    public final BigInteger qInv;

    public RsaCrtParams(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent, BigInteger p,
            BigInteger q, BigInteger dP, BigInteger dQ, BigInteger qInv) {
        // The true flag marks this key as private, so the base holds the modulus with the private
        // exponent; generateKeyPair passes false for the public half.
        super(true, modulus, privateExponent);
        this.publicExponent = publicExponent;
        this.privateExponent = privateExponent;
        this.p = p;
        this.q = q;
        this.dP = dP;
        this.dQ = dQ;
        this.qInv = qInv;
    }

    @Override
    public CipherParameters bc() {
        // Returns a new Bouncy Castle object on each call, built from the same eight numbers.
        return new RSAPrivateCrtKeyParameters(modulus, publicExponent, privateExponent, p, q, dP, dQ, qInv);
    }
}
