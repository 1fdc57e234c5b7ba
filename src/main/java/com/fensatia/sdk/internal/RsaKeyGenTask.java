package com.fensatia.sdk.internal;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * Task to generate rsa keys,
 * the result shall be stored on <code>SecureDataKeys.rsaKeyPair</code>
 * and in the key store.
 */
public final class RsaKeyGenTask implements Runnable {
    final SecureDataKeys keys;
    final RsaOaepCipher rsaCipher;

    /**
     * Instantiates a new Rsa key gen task.
     *
     * @param keys      the secure data keys where results are stored.
     * @param rsaCipher the rsa cipher (generates keys)
     */
    public RsaKeyGenTask(SecureDataKeys keys, RsaOaepCipher rsaCipher) {
        this.keys = keys;
        this.rsaCipher = rsaCipher;
    }

    /**
     * Generates a 2048-bit RSA pair, publishes it on keys, persists it, then releases getKeyPair
     * waiters.
     */
    @Override
    public final void run() {
        try {
            RSAKeyGenParameterSpec rsaSpec =
                    new RSAKeyGenParameterSpec(2048,
                            RsaOaepCipher.PUBLIC_EXPONENT);
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(rsaSpec, rsaCipher.random);
            KeyPair keyPair = keyGen.generateKeyPair();
            // Assigned before countDown, so the latch's happens-before makes the pair visible to
            // threads returning from await.
            keys.rsaKeyPair = keyPair;

            KeyPair keyPair2 = keys.rsaKeyPair;

            KeyDERX509CertificateWithPrivateKey certificate =
                    new KeyDERX509CertificateWithPrivateKey(keyPair2
                            .getPublic()
                            .getEncoded(),
                            new KeyByteArray(
                                    keyPair2.getPrivate().getEncoded()));

            keys.keyStore.put(SecureDataKeys.asymmetricKeyAlias, certificate);

            keys.keyReadyLatch.countDown();
        } catch (InvalidAlgorithmParameterException
                | NoSuchAlgorithmException
                | EntryException | IOException e) {
            // Also released on failure so getKeyPair never blocks forever. Waiters then see null,
            // or the generated pair if only storing failed.
            keys.keyReadyLatch.countDown();
            throw new RuntimeException("Cannot generate rsa key");
        }
    }
}
