package com.fensatia.sdk.internal;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This interface defines a connection capable of sending data.
 */
public interface OutputConnection extends BaseConnection
{
  /**
   * This method returns the output stream for the
   * socket connection
   *
   * @return The OutputStream
   * @exception IOException If no streams were arranged.
   */
  public OutputStream openOutputStream() throws IOException;

  /**
   * This method returns the data output stream for the
   * socket connection
   *
   * @return The DataOutputStream
   * @exception IOException If no streams were arranged.
   */
  public DataOutputStream openDataOutputStream() throws IOException;
}
