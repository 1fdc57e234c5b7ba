package com.fensatia.sdk.internal;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.CountDownLatch;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric and asymmetric keys for secure data implementation.
 */
public final class SecureDataKeys {
    /**
     * The aes key alias in key repository.
     */
    final static public Alias symmetricKeyAlias = new Alias(
            "symmetricKey".getBytes());
    /**
     * The rsa key alias in key repository.
     */
    final static Alias asymmetricKeyAlias = new Alias(
            "asymmetricKey".getBytes());

    /**
     * The Aes key.
     */
    public SecretKey aesKey;
    /**
     * The Rsa key pair.
     */
    public KeyPair rsaKeyPair;

    /**
     * The Key ready latch.
     */
    public final CountDownLatch keyReadyLatch = new CountDownLatch(1);
    /**
     * Store for keys. Stores <code>KeyByteArray</code> and
     * <code>KeyDERX509CertificateWithPrivateKey</code> instances.
     */
    public final KeyRecordStore keyStore;


    /**
     * Instantiates a new Secure data keys.
     *
     * @param recordStoreManager the record store manager
     * @param blockTransform     the block transform
     */
    public SecureDataKeys(RecordStoreManager recordStoreManager,
                          BlockTransform blockTransform) {
        // With a null manager the config keeps its own default manager.
        ManagedRecordStoreConfig managedRecordStoreConfig =
                new ManagedRecordStoreConfig();

        if (recordStoreManager != null) {
            managedRecordStoreConfig.recordStoreManager = recordStoreManager;
        }
        managedRecordStoreConfig.databaseName = "secureDataKeyStore";
        managedRecordStoreConfig.translator = blockTransform;
        try {
            keyStore = new KeyRecordStore(managedRecordStoreConfig);
        } catch (EntryException e) {
            throw new RuntimeException("Cannot initialize keystore");
        }
    }

    /**
     * Get key pair key pair.
     *
     * @return the key pair
     */
    public final KeyPair getKeyPair() {
        try {
            // The latch starts at 1, so one countDown by RsaKeyGenTask (on success or failure)
            // releases all current and future waiters.
            keyReadyLatch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(
                    "Secure data key generation interrrupted");
        }
        // This is null if generation failed before the pair was assigned.
        return rsaKeyPair;
    }


    /**
     * Get aes key secret key.
     *
     * @return the secret key
     */
    public final SecretKey getAesKey() {

        // Reads the store on every call rather than the aesKey field. Returns null when there is
        // no entry or the entry is not a KeyByteArray.
        SerializableKey key;
        try {
            key = keyStore.get(symmetricKeyAlias);
        } catch (EntryException e) {
            throw new RuntimeException("Cannot load aes key");
        }
        if (key != null) {
            if (key instanceof KeyByteArray) {
                return new SecretKeySpec(
                        ((KeyByteArray) key).getBytes(), "AES");
            }
        }
        return null;
    }

    /**
     * Loads the rsa key pair from the key repository, or returns null if it
     * is not found. The method constructs <code>KeyPair</code> from
     * <code>DER</code> encoding of public key and <code>PKCS8</code> of
     * private key.
     *
     * @return the key pair
     */
    public final KeyPair loadRsaKey() {
        SerializableKey key;
        try {
            key = keyStore.get(asymmetricKeyAlias);
        } catch (EntryException e) {
            throw new RuntimeException("Cannot load rsa key");
        }
        // instanceof is false for null, so a missing entry falls through to null.
        if ((key instanceof KeyDERX509CertificateWithPrivateKey)) {
            KeyDERX509CertificateWithPrivateKey keyCert =
                    (KeyDERX509CertificateWithPrivateKey) key;
            SerializableKey privateKey = keyCert.getPrivateKey();

            if ((privateKey instanceof KeyByteArray)) {

                // Argument order matters: private PKCS#8 bytes first, then public X.509 bytes.
                return toKeyPair(((KeyByteArray) privateKey).getBytes(),
                        keyCert.getDerBytes());
            }
        }
        return null;
    }

    /**
     * Returns key pair represents the asymmetric key in <code>DER</code> and
     * <code>PKCS8</code> formats.
     *
     * @param keyBytes the key bytes
     * @param pkBytes  the pub key bytes
     * @return the key pair
     */
    private static KeyPair toKeyPair(byte[] keyBytes, byte[] pkBytes) {
        // These formats match what getEncoded produces for RSA keys in RsaKeyGenTask.
        KeyPair keyPair;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey pk = keyFactory.generatePrivate(
                    new PKCS8EncodedKeySpec(keyBytes));
            PublicKey puk = keyFactory.generatePublic(
                    new X509EncodedKeySpec(pkBytes));

            keyPair = new KeyPair(puk, pk);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new RuntimeException("Could load saved key");
        }
        return keyPair;
    }
}
