package com.fensatia.sdk.internal;

/**
 * BlockTransform
 * 
 * Provides an abstraction on block cipher transformation.
 */

public interface BlockTransform {
	
 /**
  * Method that takes a byte array and encrypts it; returns the encrypted content.
  * 
  * @exception Exception
  * @param byteArray
  */

 public byte[] encrypt(byte[] byteArray) throws Exception;

 /**
  * Method that takes a byte array and decrypts it; returns the decrypted content.
  * 
  * @exception Exception
  * @param b
  */
 
 public byte[] decrypt(byte[] b) throws Exception;
}
