package com.selrinix.mapcorecryptography;

import com.selrinix.mapcorecryptography.impl.AESCrypt;
import com.selrinix.mapcorecryptography.impl.KeystoreImpl;
import com.selrinix.mapcorecryptography.rsa.RSACryptoManager;

/**
 * Main Class of MAP core cryptography module. Used for creating AESCrypt and RSACryptoManager instances
 */
public class MapCoreCryptoManager {

  public static final String CIPHER_IV_NAME = "MAP_IV_";

  private static AESCrypt aesCryptInstance;
  private static RSACryptoManager rsaCryptoManager;

  /**
   * Return an instance of AESCrypt class.
   * AESCrypt runs data through an already initialized Cipher.
   *
   * @return an instance of AESCrypt
   */
  public static AESCrypt aesCryptoInstance() {
    // Created lazily on the first call; every later call returns this same instance.
    if (aesCryptInstance == null) {
      aesCryptInstance = new AESCrypt();
    }

    return aesCryptInstance;
  }

  /**
   * Return an instance of RSACryptoManager class
   * Generates the key pair & loads the private key from the AndroidKeyStore & handles decryption and signing.
   *
   * @return an instance of RSACryptoManager
   */
  public static RSACryptoManager rsaCryptoInstance() {
    // Created lazily on the first call; every later call returns this same instance.
    if (rsaCryptoManager == null) {
      rsaCryptoManager = new RSACryptoManager();
    }

    return rsaCryptoManager;
  }

  /**
   * Return an instance of KeystoreImpl class.
   * KeyStore is a feature of the Android and the Java framework to store cryptographic keys in special keystores.
   */
  public static KeystoreImpl keystoreInstance(String secret) {
    // Unlike the AES and RSA accessors, this builds a new KeystoreImpl on every call. The
    // constructor throws RuntimeException if the AndroidKeyStore or the AES KeyGenerator cannot be
    // obtained.
    return new KeystoreImpl(secret);
  }
}
