package com.selrinix.mapcorecryptography.impl;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * AESCrypt runs data through an already initialized {@link Cipher},
 * encrypting or decrypting it depending on the cipher's mode.
 */
public final class AESCrypt {
  private static final String TAG = "AESCrypt";
  public static boolean DEBUG_LOG_ENABLED;

  /**
   * The cipher must already be initialized. Direction, key and IV come only from that
   * initialization, for example from KeystoreImpl.createCipher. After doFinal the cipher returns
   * to that initialized state.
   */
  public byte[] encryptOrDecrypt(Cipher cipher, byte[] input) throws GeneralSecurityException {
    return cipher.doFinal(input);
  }

  private void log(String what, byte[] value) {
    // Values are not logged, since they may contain sensitive data.
  }

  private String bytesToHex(byte[] bytes) {
    final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
    char[] hexChars = new char[bytes.length * 2];
    for ( int j = 0; j < bytes.length; j++ ) {
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }
}
