/*
 * Pairs an asymmetric key with a SecureRandom and converts both to Bouncy Castle's
 * ParametersWithRandom. An engine initialised with it draws its padding randomness from that
 * source.
 */
package com.fensatia.sdk.internal;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;

import java.security.SecureRandom;

/** An asymmetric key with the randomness its padding draws from. */
public final class KeyWithRandom implements AlgorithmParams {
    private final AsymmetricKeyParameter key;
    private final SecureRandom random;

    public KeyWithRandom(AsymmetricKeyParameter key, SecureRandom random) {
        this.key = key;
        this.random = random;
    }

    /**
     * Builds a new wrapper and converts the key again on each call.
     */
    @Override
    public CipherParameters bc() {
        return new ParametersWithRandom(key.bc(), random);
    }
}
