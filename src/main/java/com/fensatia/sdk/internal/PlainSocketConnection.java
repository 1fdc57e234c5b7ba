package com.fensatia.sdk.internal;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * Socket connection implementation.
 *
 * @see SocketConnectionBase
 * 
 */

public final class PlainSocketConnection extends SocketConnectionBase implements Connection {  
 
  /**
   * Create a new connection.
   */
  public PlainSocketConnection(){
    /* NOP */
  }


  /**
   * Create a new connection.
   *
   * @param host the host name or ip of the server
   * @param port the port on the server that should be connected to.
   * @exception IOException if an I/O error occurs
   */
  public PlainSocketConnection(String host,int port)
                        throws UnknownHostException,
                               IOException
  {
    super(host,port);
  }

  /**
   * Create a new connection.
   * If we want to bind to a specific interface and
   * multiple are available, the IP of the interface
   * being bound to must be specified.
   *
   * @param host the host name or ip of the server
   * @param port the port on the server that should be connected to.
   * @param hostBindTo IP or hostname to bind to
   * @param portBindTo port to bind to
   * @exception IOException if an I/O error occurs
   */
  public PlainSocketConnection(String host,int port, String hostBindTo, int portBindTo)
                        throws UnknownHostException,
                               IOException
  {
    super(host, port, hostBindTo, portBindTo, (byte) 0);
  }

  /**
   * Allow this socket to be monitored for liveness.
   * 
   * @exception IllegalArgumentException
   *                if an invalid option value was specified.
   * @exception IOException
   *                if the socket is closed or an I/O error occurs.
   */
  @Override
  public void enableKeepAlive() throws IllegalArgumentException,
      IOException 
  {
	  if (socket.isClosed()) {
		  throw new IOException();
	  }
	  
	  this.socket.setKeepAlive(true);
 	  
	  return;
  }
}
