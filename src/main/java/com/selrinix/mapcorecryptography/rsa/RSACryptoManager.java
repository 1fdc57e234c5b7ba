package com.selrinix.mapcorecryptography.rsa;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

/**
 * RSACryptoManager used for handling the KeyPair stuf and message decryption.
 * <p>
 *  <ol> <b>Usage example:</b>
 *    <li>{@code KeyPair keyPair = generateKeyPair("some.key.alias", context);  }</li>
 *    <li>{@code String stringOfDecryptedOrSignedBytes = decrypt("bytesToDecrypt", privateKey, sign); }</li>
 *  </ol>
 */
public class RSACryptoManager {

  /**
   * Generates the {@link KeyPair} for the RSA algorithm.
   * New keys will be stored in the AndroidKeyStore.
   * The private key can be loaded again with {@link #loadKey(String)} using the same alias (keyAlias).
   *
   * @return a KeyPair
   * @throws IllegalStateException if the KeyPair cannot be generated. See {@link java.security.KeyPairGenerator}.
   */
  public KeyPair generateKeyPair(final String keyAlias, final Context context) {
    try {
      // Using the AndroidKeyStore provider keeps the private key in the keystore under keyAlias,
      // where loadKey finds it again.
      KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
      // From API 24 the key is described with KeyGenParameterSpec. Older versions use
      // KeyPairGeneratorSpec, which needs a Context and certificate details.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        generator.initialize(
            new KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT|KeyProperties.PURPOSE_SIGN
                    |KeyProperties.PURPOSE_VERIFY
            )
                .setDigests(KeyProperties.DIGEST_SHA512)
                .setKeySize(2048)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .build());
      } else {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The self-signed certificate has serial 1 and subject "CN=" plus the alias. It is valid
        // from now until 30 years from now.
        end.add(Calendar.YEAR, 30);
        generator.initialize(
            new KeyPairGeneratorSpec.Builder(context)
                .setAlias(keyAlias)
                .setSubject(new X500Principal("CN=" + keyAlias))
                .setSerialNumber(BigInteger.ONE)
                .setKeySize(2048)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build());
      }

      return generator.generateKeyPair();

    } catch (Exception e) {
      throw new IllegalStateException("Could not generate RSA KeyPair.", e);
    }
  }

  /**
   * Will load a previously created PrivateKey from the AndroidKeystore.
   * There must be a valid entry for the given keyAlias.
   *
   * @throws IllegalStateException if the KeyStore cannot be loaded or if
   * no PrivateKey could be found for the keyAlias.
   */
  public PrivateKey loadKey(final String keyAlias) {
    return loadKey(keyAlias, null);
  }

  /**
   * Will load a previously created PrivateKey from the AndroidKeystore.
   * There must be a valid entry for the given keyAlias.
   *
   * @throws IllegalStateException if the KeyStore cannot be loaded or if
   * no PrivateKey could be found for the keyAlias.
   */
  public PrivateKey loadKey(final String keyAlias, char[] keystorePassword) {
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      // Anything that is not a PrivateKey, including null for a missing alias, falls through to
      // the throw below.
      Key key = keyStore.getKey(keyAlias, keystorePassword);
      if (key instanceof PrivateKey) {
        return (PrivateKey) key;
      }
      // The catch below rewraps this exception, so callers only ever see IllegalStateException.
      throw new IllegalArgumentException("Could not find PrivateKey for keyAlias: " + keyAlias);
    } catch (Exception e) {
      throw new IllegalStateException("Could not load PrivateKey.", e);
    }
  }

  /**
   * @param content        base64 encoded content to decrypt
   * @param key            the key to be used for decryption
   * @param signAfterEncryption if true content will be signed after decryption. If false just the decrypted content will be returned.
   * @return base64 encoded signature or decrypted content
   * @throws IllegalStateException if decryption or signing fails
   */
  public String decrypt(String content, PrivateKey key, boolean signAfterEncryption) {
    try {
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.DECRYPT_MODE, key);
      // content is Base64 ciphertext. With a 2048-bit key the ciphertext is 256 bytes, and PKCS#1
      // padding allows at most 245 bytes of plaintext.
      byte[] data = Base64.decode(content, Base64.NO_WRAP);
      byte[] decryptedData = cipher.doFinal(data);

      // When signing, the decrypted plaintext is not returned; only a SHA512withRSA signature over
      // it, made with the same private key, is returned. The key therefore needs the sign purpose.
      String rslt = signAfterEncryption ? sign(decryptedData, key) : Base64.encodeToString(decryptedData, Base64.NO_WRAP);

      return rslt;
    } catch (Exception e) {
      throw new IllegalStateException("Could not decrypt message.", e);
    }
  }

  /**
   * @return base64 encoded SHA512withRSA signature of the input
   * @throws IllegalStateException if signing fails
   */
  private String sign(byte[] input, PrivateKey privateKey) {
    // The initial null is never returned: rslt is either assigned or an exception is thrown.
    String rslt = null;
    try {
      Signature signature = Signature.getInstance("SHA512withRSA");
      signature.initSign(privateKey);
      signature.update(input);
      byte[] signatureBytes = signature.sign();
      rslt = Base64.encodeToString(signatureBytes, Base64.NO_WRAP);

    } catch (Exception e) {
      throw new IllegalStateException("Could not sign message.", e);
    }

    return rslt;
  }
}
