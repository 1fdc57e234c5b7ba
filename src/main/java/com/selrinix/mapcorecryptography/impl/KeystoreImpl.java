/*
 * Wraps the Android keystore to create AES/CBC/PKCS7 keys and ciphers bound to them. The
 * constructor opens the "AndroidKeyStore" and an AES key generator on that provider. createCipher
 * first calls createKey, which in encrypt mode generates a key under the given name only if none
 * exists. It then calls initCipher, which loads that key and initializes the cipher; the base64 IV
 * is used only when decrypting. removeKeyFromKeystore deletes a key by name.
 */
package com.selrinix.mapcorecryptography.impl;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * KeystoreImpl class
 */

public class KeystoreImpl {

  private static final String LOG_TAG = KeystoreImpl.class.getSimpleName();

  private KeyGenerator keyGenerator;
  private KeyStore keyStore;
  private String secret;

  @SuppressWarnings("unused")
  private KeystoreImpl() {
  }

  public KeystoreImpl(String secret) throws RuntimeException {
    try {
      this.keyStore = KeyStore.getInstance("AndroidKeyStore");
      // The AndroidKeyStore must be loaded before any lookup, and it takes no stream, so null is
      // passed.
      keyStore.load(null);
    } catch (KeyStoreException e) {
      throw new RuntimeException("[constructor] Failed to get an instance of KeyStore.", e);
    } catch (CertificateException e) {
      throw new RuntimeException("[constructor] A problem with the certificate occured.", e);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("[constructor] A problem with the algorithm occured.", e);
    } catch (IOException e) {
      throw new RuntimeException("[constructor] An IO exception occured.", e);
    }

    try {
      // Because the generator uses the AndroidKeyStore provider, each generated key is stored in
      // the keystore under the alias given in its spec.
      this.keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
      throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
    }

    this.secret = secret;

  }

  /**
   * Initialize the cipher
   *
   * @return true once the cipher has been initialized
   */
  public boolean initCipher(Cipher cipher, String keyName, String base64IV, int opmode)
      throws KeyStoreException, CertificateException, UnrecoverableKeyException, InvalidKeyException, RuntimeException {
    try {
      SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
      switch (opmode) {
        case Cipher.ENCRYPT_MODE:
          // No IV is passed in encrypt mode, so the cipher picks one. The caller must read
          // cipher.getIV(), encode it as NO_WRAP base64 and pass it back as base64IV to decrypt.
          cipher.init(opmode, key);
          break;
        case Cipher.DECRYPT_MODE:
          // For CBC with AES, the decoded IV must be 16 bytes, one block, or init throws.
          byte[] IV = Base64.decode(base64IV, Base64.NO_WRAP);
          cipher.init(opmode, key, new IvParameterSpec(IV));
          break;
      }
    } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
      throw new RuntimeException("Failed to init Cipher", e);
    }
    return true;
  }

  /**
   * Generates a key for AES to keystore
   */
  public void createKey(String keyname, int opmode, boolean secure) {

    try {
      keyStore.load(null);
      switch (opmode) {
        case Cipher.ENCRYPT_MODE:
          // Below API 24 the key requires user authentication. From API 24 it does not, and the
          // secure flag instead decides whether a new biometric enrollment invalidates the key;
          // that setter exists only from API 24, hence the guard.
          final boolean userAuthenticationRequired = !(Build.VERSION.SDK_INT >= 24);
          KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyname,
              KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
              .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
              .setUserAuthenticationRequired(userAuthenticationRequired)
              .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

          if (Build.VERSION.SDK_INT >= 24) {
            builder.setInvalidatedByBiometricEnrollment(secure);
          }
          try {
            // A second call with the same name keeps the existing key, so data encrypted earlier
            // stays decryptable.
            if (!keyStore.containsAlias(keyname)) {
              // Generate the key if there is not already one existing with the given key name
              keyGenerator.init(builder.build());
              keyGenerator.generateKey();
            }
          } catch (KeyStoreException e) {
            // A keystore error here is only printed, so createCipher goes on and initCipher still
            // tries to load the key.
            e.printStackTrace();
          }
          break;
        // Nothing is created in decrypt mode, so the key must already exist from an earlier
        // encrypt-mode call.
        case Cipher.DECRYPT_MODE:
          // Nothing special needed here.
          break;
        default:
          break;
      }
    } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
        | CertificateException | IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Creates Cypher for encryption/decryption
   *
   * @return the initialized cipher, or null if the cipher algorithm is not available
   */
  public Cipher createCipher(String keyName, int opmode, String IV, boolean secure) throws InvalidKeyException,
      RuntimeException, KeyStoreException, UnrecoverableKeyException, CertificateException {
    try {
      // The key is created before initCipher so that, in encrypt mode, initCipher has a key to
      // load.
      createKey(keyName, opmode, secure);
      // The transformation must match the block mode and padding set on the key in createKey.
      Cipher cipher = Cipher.getInstance(
          KeyProperties.KEY_ALGORITHM_AES + "/"
              + KeyProperties.BLOCK_MODE_CBC + "/"
              + KeyProperties.ENCRYPTION_PADDING_PKCS7);
      if (initCipher(cipher, keyName, IV, opmode)) {
        return cipher;
      } else {
        throw new RuntimeException("Cipher not initialized");
      }
    } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
      // Callers must handle null when no provider offers this transformation.
      return null;
    } catch (CertificateException e) {
      throw e;
    } catch (UnrecoverableKeyException e) {
      throw e;
    } catch (KeyStoreException e) {
      throw e;
    } catch (InvalidKeyException e) {
      throw e;
    }
  }

  /**
   * Remove key from keystore based on keyname
   */
  public void removeKeyFromKeystore(String keyName) throws KeyStoreException {
    // After deletion, the next encrypt-mode createCipher with this name generates a fresh key, and
    // data encrypted under the old key can no longer be decrypted.
    keyStore.deleteEntry(keyName);
  }

}
