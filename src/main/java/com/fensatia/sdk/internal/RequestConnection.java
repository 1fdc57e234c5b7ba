/*
 * Request channel multiplexed over an ESocketConnection. open parses host and port, and writes go
 * to an in-memory buffer. The first flush sends the buffer as a connect request that yields
 * requestId, and later flushes send data under that id. Response bytes arrive through appendInput
 * into a ByteFeedInputStream that openInputStream returns. close releases the id and restores a
 * fresh buffer, so the object can be reused.
 */
package com.fensatia.sdk.internal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RequestConnection implements DuplexConnection {
	protected InputStream responseInput;
	protected OutputStream requestStream;

	protected ESocketConnection client;
	protected String host;
	
	protected boolean doOutput;
	protected int readTimeout;
	
	protected int port;
	/**
	 * Passed as is to sendConnect; markFinished sets it to 3.
	 */
	protected int state = 0;
	/**
	 * A value of -1 means no request has been sent yet.
	 */
	protected int requestId;
	/**
	 * Passed to sendData on later flushes; disableAsync turns it off.
	 */
	protected boolean async = true;

	public RequestConnection() throws IOException {
		this.requestId = -1;
		this.requestStream = new RequestBuffer();		

		if (responseInput != null)
			responseInput.close();
	}

	public final void disableAsync() {
		this.async = false;
	}

	/**
	 * The first flush opens the request with the buffered bytes, and each later flush sends only
	 * the bytes written since the previous one.
	 */
	final class RequestBuffer extends ByteArrayOutputStream {
		@Override
		public final void flush() throws IOException {
			super.flush();

			if (requestId == -1)
				send(toByteArray());
			else
				client.output.sendData(async, requestId, toByteArray());
			// Clearing the buffer keeps the next flush from resending bytes already sent.
			super.reset();
		}
	}

	/**
	 * Returns to the state before any send, with a new empty buffer.
	 */
	final void reset() throws IOException {
		requestId = -1;
		requestStream = new RequestBuffer();

		if (responseInput != null)
			responseInput.close();
	}

	public BaseConnection open(ESocketConnection client, String name, int mode, boolean timeouts) throws IOException {
		this.client = client;

		int hostIndex = name.lastIndexOf(':');
		this.port = Integer.parseInt(name.substring(hostIndex + 1));
		this.host = name.substring(name.indexOf("://") + 3, hostIndex);

		this.readTimeout = mode;
		this.doOutput = timeouts;

		return this;
	}

	public final void markFinished() {
		state = 3;
	}

	protected final void send(byte[] request) throws IOException {
		// The response stream is replaced before the request goes out, so input for this request
		// is never fed into an earlier stream.
		responseInput = new ByteFeedInputStream();
		
		requestId = client.output.sendConnect(this, state, host, port, request);
	}

	public final void appendInput(byte[] newData) throws IOException {
		// Data arriving before any send is dropped.
		if (responseInput != null)
			((ByteFeedInputStream) responseInput).feed(newData, newData.length);
	}

	@Override
	public final void close() throws IOException {
		// With no request sent there is no id to release.
		if (requestId != -1) {
			try {
				requestStream.close();
			} catch (Exception ex) {
			} finally {
				requestStream = null;
			}

			try {
				responseInput.close();
			} catch (Exception ex) {
			} finally {
				responseInput = null;
			}

			// Frees the id on the client, then restores a fresh buffer so the object can be opened
			// again.
			client.sendCloseAndRelease(requestId);
			requestId = -1;
			requestStream = new RequestBuffer();

			if (responseInput != null)
				responseInput.close();
		}
	}

	@Override
	public final InputStream openInputStream() throws IOException {
		// Reading triggers the send if nothing was sent yet.
		if (requestId == -1)
			requestStream.flush();
		
		return responseInput;
	}

	@Override
	public final DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	@Override
	public final OutputStream openOutputStream() throws IOException {
		// Bytes written here stay buffered until flush or openInputStream sends them.
		return requestStream;
	}

	@Override
	public final DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(requestStream);
	}
}
