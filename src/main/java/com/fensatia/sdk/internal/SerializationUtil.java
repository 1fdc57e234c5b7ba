/*
 * Converts between StreamSerializable objects and byte arrays by running their writeTo or readFrom
 * over in-memory Data streams, and drains an InputStream into one array. Exceptions from the
 * object's own methods reach the caller, while failures when closing the wrapper streams are
 * ignored.
 */
package com.fensatia.sdk.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * SerializationUtil class
 * 
 * The SerializationUtil class manages the serialization and de-serialization of
 * a StreamSerializable object.
 * 
 */

public final class SerializationUtil {
 
  public static byte[] readFully(final InputStream inputStream) throws IOException {

    final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    int readLen;
    final byte[] buffer = new byte[1024];
    
    // Stops at end of stream. Until then, a 1024-byte read returns at least one byte, so no data
    // is dropped.
    while ((readLen = inputStream.read(buffer)) > 0) {
      outputStream.write(buffer, 0, readLen);
    }
    
    return outputStream.toByteArray();
  }
  
  /**
   * Both arguments are checked up front, so a null gives a clear message instead of failing inside
   * readFrom.
   */
  public static void deserialize(final StreamSerializable streamSerializable, final byte[] byteData) throws IOException {

    if (streamSerializable == null) {
      throw new NullPointerException("Externalizable object is not initialized.");
    }

    if (byteData == null) {
      throw new NullPointerException("Byte array is not initialized.");
    }

    final InputStream inputStream = new ByteArrayInputStream(byteData);
    final DataInputStream dataInputStream = new DataInputStream(inputStream);

    try { 
      // readFrom decides how many bytes it consumes, and any bytes it leaves unread are ignored.
      // Running out of bytes in the DataInputStream read methods raises EOFException.
      streamSerializable.readFrom(dataInputStream);
    } catch (IOException exception) {
      throw exception; 
    } finally {
      try { 
        dataInputStream.close(); 
      } catch (IOException exception) { 
        // Ignore exception
      }
      try { 
        inputStream.close();
      } catch (IOException exception) { 
        // Ignore exception 
      }
    }
  }
  
  public static byte[] serialize(final StreamSerializable streamSerializable) throws IOException {
    
    if (streamSerializable == null)
    {
      throw new NullPointerException("Externalizable object is not initialized.");
    }
    
    final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
    final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
    
    try
    {
      streamSerializable.writeTo(dataOutputStream);
      
      // Flushing before toByteArray makes the snapshot include everything written through the
      // wrapper. The finally block runs after the array is taken.
      dataOutputStream.flush();
      
      return byteOutputStream.toByteArray();
    }
    catch (IOException exception)
    {
      throw exception;
    }
    finally
    {
      try
      { 
        dataOutputStream.close();
      }
      catch (IOException exception) 
      { 
        // Ignore exception 
      }
      
      try
      { 
        byteOutputStream.close();
      }
      catch (IOException exception)
      {
        // Ignore exception 
      }
    }
  }
}
