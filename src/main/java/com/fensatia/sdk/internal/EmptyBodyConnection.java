/*
 * RequestConnection variant that sends its request with an empty body as soon as it is opened;
 * finish does nothing.
 */
package com.fensatia.sdk.internal;

import java.io.IOException;

public final class EmptyBodyConnection extends RequestConnection implements Connection {
	public EmptyBodyConnection() throws IOException {
	}

	@Override
	public final BaseConnection open(ESocketConnection parent, String database, int size, boolean mode) throws IOException {
		BaseConnection conn = super.open(parent, database, size, mode);
		// send sets requestId, so later flushes go through sendData and openInputStream returns
		// the response without sending again.
		send(new byte[0]);

		return conn;
	}

	public final void finish() throws IllegalArgumentException, IOException {
	}
}
