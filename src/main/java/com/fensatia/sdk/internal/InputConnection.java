package com.fensatia.sdk.internal;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This interface defines a connection capable of receiving data.
 */
public interface InputConnection extends BaseConnection
{
  /**
   * This method returns the input stream for the
   * socket connection
   *
   * @return The InputStream
   * @exception IOException If no streams were arranged.
   */
  public InputStream openInputStream() throws IOException;

  /**
   * This method returns the data input stream for the
   * socket connection
   *
   * @return The DataInputStream
   * @exception IOException If no streams were arranged.
   */
  public DataInputStream openDataInputStream() throws IOException;
}
