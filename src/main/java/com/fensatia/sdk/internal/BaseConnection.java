package com.fensatia.sdk.internal;

import java.io.IOException;

/**
 * Base connection.
 *
 */

public interface BaseConnection
{
	/**
	 * Close the connection.
	 *
	 * @exception IOException if an error occurs
	 */
	public void close() throws IOException;
}
