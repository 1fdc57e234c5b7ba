package com.fensatia.sdk.internal;

import java.io.IOException;

/**
 * Factory to create new connections based on the
 * URL.
 *
 */

public final class ConnectionFactory {

  /**
   * Open a new connection based on a URL.
   *
   * @param name the url of the connection
   * @return The resource.
   * @exception IOException if an I/O error occurs
   */
  public static  BaseConnection openConnection(String name)
                                    throws IOException
  {
    if (name == null)
    {
      throw new IOException("Connection Url is empty.");
    }
    String host;
    int port=0;
    String hostBindToName = null;
    int portBindTo = 0;
    String protocol = name.substring(0,name.indexOf(':'));
    
    // Identify whether we will bind to a specified interface
    int bindTo=name.indexOf(';');
    String bindToIf = null;
    if (bindTo > 0 )
    {
    	bindToIf = name.substring(bindTo+1);
		name = name.substring(0,bindTo);

		int portStart=bindToIf.lastIndexOf(':');
		if (!(bindToIf.length() > portStart + 1)) throw new IOException("No bind port specified.");
		String bindPort = bindToIf.substring(portStart+1);
		try
		{
			portBindTo = Integer.parseInt(bindPort);
		}
		catch (Exception e)
		{
			throw new IOException("Please specify a numeric port.");
		}

		// Remove the port
		hostBindToName= bindToIf.substring(0, portStart);
		// Remove the 7-character prefix in front of the address
		hostBindToName= hostBindToName.substring(7);
    }
    
    /** Stream connection */
    if (protocol.equals("stream"))
    {
      int portStart=name.lastIndexOf(':');
      if (!(name.length() > portStart + 1)) throw new IOException("No port specified.");
      String p = name.substring(portStart+1);
      try
      {
        port = Integer.parseInt(p);
      }
      catch (Exception e)
      {
        throw new IOException("Please specify a numeric port.");
      }
      host = name.substring(0,portStart);
      host = host.substring(9);
      
      if (hostBindToName != null && portBindTo != -1)
    	  return new SocketConnectionBase(host,port, hostBindToName, portBindTo, (byte) 0);
      else
    	  return new SocketConnectionBase(host,port, (byte) 0);
    }
    else if (protocol.equals("http"))
    {
      return new HttpStreamConnection(name);
    }
    else if (protocol.equals("socket"))
    {
      int portStart=name.lastIndexOf(':');
      if (!(name.length() > portStart + 1)) throw new IOException("No port specified.");
      String p = name.substring(portStart+1);
      try
      {
        port = Integer.parseInt(p);
      }
      catch (Exception e)
      {
        throw new IOException("Please specify a numeric port.");
      }
      host = name.substring(0,portStart);
      host = host.substring(9);
      
      if (hostBindToName != null && portBindTo != -1)
        return new PlainSocketConnection(host,port, hostBindToName, portBindTo);
      else
    	  return new PlainSocketConnection(host,port);
    }
    else if (protocol.equals("https"))
    {
    	return new HttpStreamConnection(name);
    }
    else
    {
      throw new IOException("Unsupported protocol: " + name);
    }
  }
}
