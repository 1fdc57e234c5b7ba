package com.fensatia.sdk.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Http stream connection implementation.
 *
 * 
 */
final class HttpStreamConnection implements HttpConnection
{
	
	/** The URL connection */
	protected URLConnection connection;
	protected boolean opened = false;
	
	/**
	 * Create the connection on the specified url.
	 *
	 * @param url the connection url.
	 * @exception IOException if an error occurs
	 */
	public HttpStreamConnection(String url)
		throws IOException
	{
		try
		{			
			URL httpUrl = new URL(url);
			connection = httpUrl.openConnection();
			connection.setDoOutput(true);
			if(connection instanceof HttpURLConnection)
			{
				((HttpURLConnection)connection).setInstanceFollowRedirects(false);
			}
		}
		catch(MalformedURLException mfe)
		{
			throw new IOException(mfe.toString());
		}
	}

	/**
	 * Close the connection.
	 *
	 * @exception IOException if an error occurs
	 */
	@Override
	public void close() throws IOException
	{
		if (connection == null) return;
		if (connection instanceof HttpURLConnection) ((HttpURLConnection)connection).disconnect();
		connection = null;
	}

	/**
	 * Open & return an input stream for a
	 * connection.
	 *
	 * @return An input stream.
	 * @exception IOException if an I/O error occurs
	 */
	@Override
	public InputStream openInputStream() throws IOException
	{
		if (connection == null) throw new IOException();
		opened = true;
		return connection.getInputStream();
	}

	/**
	 * Open & return a data input stream for a
	 * connection.
	 *
	 * @return An input stream.
	 * @exception IOException if an I/O error occurs
	 */
	@Override
	public DataInputStream openDataInputStream() throws IOException
	{
		return new DataInputStream(openInputStream());
	}

	@Override
	public OutputStream openOutputStream() throws IOException
	{		
		if (connection == null) throw new IOException();
		opened = true;
		
		return connection.getOutputStream();
	}
	
	/**
	 * Open & return a data output stream for a connection.
	 * 
	 * @return An output stream.
	 * @exception IOException
	 *                if an I/O error occurs
	 */
	@Override
	public DataOutputStream openDataOutputStream() throws IOException
	{		
		if (connection == null) throw new IOException();
		opened = true;
		
		return new DataOutputStream(connection.getOutputStream());
	}
}
