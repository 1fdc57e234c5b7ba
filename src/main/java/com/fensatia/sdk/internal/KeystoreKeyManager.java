/*
 * Provides one symmetric secret key held in the platform key store, generating a 256-bit
 * encrypt-and-decrypt key when none is stored yet. getKey checks a static cache first. If that is
 * empty, it calls loadKey, which opens the store and asks keyExists whether a secret-key entry is
 * present, and only then calls createKey; the result is cached for later calls.
 * isInsideSecureHardware reads hardware details from the cached key, so getKey must have run
 * before it. Most checked key store and crypto exceptions are rethrown wrapped in
 * RuntimeException, while keyExists reports false for a key store error instead.
 */
package com.fensatia.sdk.internal;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * A wrapper around the key store, which isolates access to the key in a single location.
 * <p>
 * Most failures to communicate with the key store are converted to runtime exceptions.
 */
public final class KeystoreKeyManager {

    // Key characters used to decode the obfuscated string literals.
    private static char fourthKey = '\ubcce';
    private static char thirdKey = '\u94b8';
    /**
     * Null until getKey succeeds once; after that every getKey call returns this same instance,
     * and isInsideSecureHardware reads it directly.
     */
    private static SecretKey cachedKey;
    private static char secondKey = '\ubc51';
    private static char firstKey = '\ue03f';
    // Control-flow counters; odd or even values select paths that fail on purpose.
    private static int secondaryCounter = 1;
    private static int primaryCounter;

    /**
     * Determines whether an encryption key already exists.
     *
     * @return {@code True} if a key exists, {@code false} otherwise.
     */
    public static boolean keyExists() {
        int step = secondaryCounter + 83;
        primaryCounter = step % 128;
        // A failure to open or load the store comes out of openKeyStore as a RuntimeException, not
        // as a false result.
        KeyStore store = openKeyStore();
        boolean exists;
        try {
            exists = store.containsAlias(decode("").intern());
            if (exists) {
                step = primaryCounter + 37;
                secondaryCounter = step % 128;
                // A matching alias alone is not enough: the entry must also be a secret-key entry,
                // so an alias that holds another entry type gives false.
                exists = store.entryInstanceOf(decode("").intern(), KeyStore.SecretKeyEntry.class);
                if (step % 2 == 0) {
                    int length = ((Object[]) null).length;
                }
                if (exists) {
                    step = primaryCounter + 47;
                    secondaryCounter = step % 128;
                    if (step % 2 == 0) {
                        int length = ((Object[]) null).length;
                    }
                }
            }
            step = secondaryCounter + 5;
            primaryCounter = step % 128;
            if (step % 2 != 0) {
                int quotient = 90 / 0;
            }
        } catch (KeyStoreException e) {
            // A key store error during the lookup counts as no key, so loadKey returns null and
            // getKey goes on to generate a new key.
            exists = false;
        }
        step = secondaryCounter + 25;
        primaryCounter = step % 128;
        if (step % 2 != 0) {
            ((KeystoreKeyManager) null).hashCode();
        }
        return exists;
    }

    /**
     * Retrieves or creates the encryption key, as needed.
     *
     * @return The existing or newly generated key.
     */
    public static SecretKey getKey() {
        int step = secondaryCounter + 59;
        primaryCounter = step % 128;
        // Until a key has been cached, each call goes to the key store; a call that throws leaves
        // the cache empty, so the next call tries again.
        if (cachedKey == null) {
            step = secondaryCounter + 79;
            primaryCounter = step % 128;
            SecretKey key = loadKey();
            // A null from loadKey means no usable secret-key entry was found, so a fresh key is
            // generated instead.
            if (key == null) {
                step = secondaryCounter + 25;
                primaryCounter = step % 128;
                key = createKey();
                if (step % 2 != 0) {
                    int length = ((Object[]) null).length;
                }
                step = secondaryCounter + 47;
                primaryCounter = step % 128;
            }
            // Caching here lets later calls skip both the store lookup and key generation.
            cachedKey = key;
            step = primaryCounter + 93;
            secondaryCounter = step % 128;
            if (step % 2 == 0) {
                int quotient = 99 / 0;
            }
        }
        SecretKey secretKey = cachedKey;
        step = secondaryCounter + 103;
        primaryCounter = step % 128;
        if (step % 2 != 0) {
            int quotient = 86 / 0;
        }
        return secretKey;
    }

    /**
     * Determines whether the encryption key supports hardware-backed cryptography
     *
     * @return {@code True} if key operations are done against protected hardware, {@code false} if they
     * are done in software.
     */
    public static boolean isInsideSecureHardware() {
        int step = secondaryCounter + 45;
        primaryCounter = step % 128;
        boolean insideSecureHardware;
        try {
            // A factory for the key's own algorithm and a named provider converts the cached key
            // into KeyInfo, which reports where key operations run.
            insideSecureHardware = ((KeyInfo) SecretKeyFactory.getInstance(cachedKey.getAlgorithm(), decode("").intern()).getKeySpec(cachedKey, KeyInfo.class)).isInsideSecureHardware();
        } catch (InvalidKeySpecException | NoSuchAlgorithmException | NoSuchProviderException e2) {
            // Unlike keyExists, failures here are not turned into false; they propagate unchecked.
            throw new RuntimeException(e2);
        }
        step = secondaryCounter + 45;
        primaryCounter = step % 128;
        return insideSecureHardware;
    }

    /**
     * Obtains the existing key, if one exists.
     */
    private static SecretKey loadKey() {
        int step = secondaryCounter + 111;
        primaryCounter = step % 128;
        KeyStore store = openKeyStore();
        // keyExists opens its own store instance and checks both the alias and the entry type, so
        // the cast below expects a secret-key entry.
        boolean exists = keyExists();
        if (step % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        if (!exists) {
            step = secondaryCounter + 69;
            primaryCounter = step % 128;
            step = secondaryCounter + 75;
            primaryCounter = step % 128;
            if (step % 2 != 0) {
                int length = ((Object[]) null).length;
            }
            return null;
        }
        step = secondaryCounter + 91;
        primaryCounter = step % 128;
        SecretKey secretKey;
        try {
            // A null protection parameter reads the entry without a password.
            secretKey = ((KeyStore.SecretKeyEntry) store.getEntry(decode("").intern(), null)).getSecretKey();
        } catch (KeyStoreException | UnrecoverableEntryException | NoSuchAlgorithmException e2) {
            throw new RuntimeException(e2);
        }
        step = secondaryCounter + 31;
        primaryCounter = step % 128;
        return secretKey;
    }

    /**
     * Creates the new key.
     */
    private static SecretKey createKey() {
        SecretKey key;
        try {
            KeyGenerator instance = KeyGenerator.getInstance(decode("").intern(), decode("").intern());
            // Purpose 3 combines the encrypt (1) and decrypt (2) flags, so the key serves both
            // directions; it has 256 bits, one block mode and one padding scheme.
            instance.init(new KeyGenParameterSpec.Builder(decode("").intern(), 3).setKeySize(256).setBlockModes(decode("").intern()).setEncryptionPaddings(decode("").intern()).build());
            key = instance.generateKey();
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e2) {
            // Generator setup or parameter errors are rethrown unchecked, so getKey fails instead
            // of returning null.
            throw new RuntimeException(e2);
        }
        int step = secondaryCounter + 125;
        primaryCounter = step % 128;
        return key;
    }

    /**
     * Creates the {@link KeyStore}.
     */
    private static KeyStore openKeyStore() {
        int step = primaryCounter + 89;
        secondaryCounter = step % 128;
        KeyStore instance;
        try {
            instance = KeyStore.getInstance(decode("").intern());
            // Loading with a null parameter initialises the store without an input stream, which
            // must happen before any query; a new instance is created on every call.
            instance.load(null);
            if (step % 2 == 0) {
                ((KeystoreKeyManager) null).hashCode();
            }
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e2) {
            throw new RuntimeException(e2);
        }
        step = primaryCounter + 15;
        secondaryCounter = step % 128;
        return instance;
    }

    /**
     * Decodes an obfuscated string literal, two characters at a time.
     */
    private static String decode(String s) {
        int step = secondaryCounter + 87;
        primaryCounter = step % 128;
        char[] chars = s != null ? s.toCharArray() : null;
        // The input length must be even, since characters are taken in pairs, and the output array
        // has the same length as the input.
        char[] decoded = new char[chars.length];
        char[] pair = new char[2];
        int index = 0;
        while (index < chars.length) {
            pair[0] = chars[index];
            pair[1] = chars[index + 1];
            // Each pair is deciphered in place with the four static key characters and then copied
            // to the same positions in the output.
            CharDecipher.decipherBlock(pair, firstKey, secondKey, thirdKey, fourthKey);
            decoded[index] = pair[0];
            decoded[index + 1] = pair[1];
            index += 2;
            step = primaryCounter + 119;
            secondaryCounter = step % 128;
            if (step % 2 == 0) {
                int length = ((Object[]) null).length;
            }
        }
        // The first decoded character holds the length of the text that follows.
        char length = decoded[0];
        // Example: a decoded array of six characters whose first character is 4 yields the four
        // characters at indexes 1 to 4, and the one at index 5 is dropped.
        return new String(decoded, 1, length);
    }
}
