/*
 * Implements ConnectionWorker's connect and closeConnection over a Connection from
 * ConnectionFactory, opening the connection and then its data input and output streams.
 */
package com.fensatia.sdk.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public abstract class StreamConnection extends ConnectionWorker
{
	protected Connection connection = null;
	protected DataInputStream input = null;
	protected DataOutputStream output = null;

	public void openStore(String address) throws Exception
	{
		connection = (Connection) ConnectionFactory.openConnection(address);
	}

	@Override
	public void connect(String address) throws Exception
	{
		// openStore must run first, since it assigns connection.
		openStore(address);
		connection.open();
		input = connection.openDataInputStream();
		output = connection.openDataOutputStream();
	}

	@Override
	protected void closeConnection()
	{
		// Streams close before the connection; each field is nulled in finally, so errors on close
		// are ignored and repeated calls do nothing.
		closeWriter();
		try
		{
			if (connection != null) connection.close();
		}
		catch (Exception ex)
		{
		}
		finally
		{
			connection = null;
		}
	}

	public final void closeWriter()
	{
		try
		{
			if (output != null) output.close();
		}
		catch (Exception ex)
		{
		}
		finally
		{
			output = null;
		}
		try
		{
			if (input != null) input.close();
		}
		catch (Exception ex)
		{
		}
		finally
		{
			input = null;
		}
	}
}
