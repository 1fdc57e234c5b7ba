/*
 * HTTP-style connection over an ESocketConnection. The request body is buffered and sent once as a
 * whole request, and a reader blocks in openInputStream until another thread delivers the response
 * through setResponse. lock guards responseStream and wakes the waiting reader both on delivery
 * and on reset. close frees the request id and resets the object for reuse.
 */
package com.fensatia.sdk.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Hashtable;

public final class ResponseConnection implements HttpConnection {
	protected Hashtable<String, String> requestHeaders;
	protected OutputStream requestStream;
	protected InputStream responseStream;

	protected String[] headerNames;
	protected String[] headerValues;
	
	protected ResponseConnection parentConnection;
	protected Placeholder cache;
	protected ESocketConnection client;

	protected String statusMessage;
	protected String path;

	protected int statusCode;
	protected int requestId;
	protected int version;
	
	/**
	 * Monitor shared by setResponse, reset and openInputStream for handing over responseStream.
	 */
	protected final Object lock;

	public ResponseConnection() throws IOException {
		this.version = 1;
		this.responseStream = null;
		this.requestHeaders = new Hashtable<String, String>();
		this.headerNames = new String[0];
		this.headerValues = new String[0];
		this.parentConnection = null;
		this.cache = null;
		this.lock = new Object();

		// Sets requestId to -1 and creates the request buffer, so a new object counts as unsent.
		reset();
	}

	private void reset() throws IOException {
		this.requestId = -1;
		this.requestStream = new SyncRequestBuffer();
		
		synchronized (lock) {
			if (responseStream != null) {
				try {
					responseStream.close();
				} catch (Exception ex) {
				}

				responseStream = null;
			}

			// Wakes a reader blocked in openInputStream; because requestId has just changed, that
			// reader stops waiting.
			lock.notify();
		}
	}

	final class SyncRequestBuffer extends ByteArrayOutputStream {
		@Override
		public final void flush() throws IOException {
			// Only one request per id; a second flush fails until close resets the object.
			if (requestId != -1)
				throw new IOException("Request already sent.");

			super.flush();
			
			requestId = client.output.sendRequest(parentConnection, path, version, requestHeaders, toByteArray());
		}
	}

	/**
	 * Note the argument order: headerValues comes before headerNames.
	 */
	public final void setResponse(int statusCode, String statusMessage, String[] headerValues, String[] headerNames, byte[] responseBuffer) throws IOException {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
		this.headerValues = headerValues;
		this.headerNames = headerNames;

		synchronized (lock) {
			// A response can arrive before anyone waits; the reader then finds responseStream
			// already set and returns at once.
			responseStream = new ByteArrayInputStream(responseBuffer);
			lock.notify();
		}
	}
	
	@Override
	public final InputStream openInputStream() throws IOException {
		// The first read sends the request if it was not flushed yet, then blocks until
		// setResponse supplies a body. An interrupt, or a close while waiting, throws.
		if (requestId == -1) {
			requestStream.flush();
		}
		// Records which request is being waited for, so a reset that changes requestId ends the
		// wait.
		int sentId = requestId;

		synchronized (lock) {
			// The loop rechecks both conditions after every wakeup, including spurious ones.
			while (responseStream == null && requestId == sentId) {
				try {
					lock.wait();
				} catch (InterruptedException ex) {
					// Restores the interrupt flag so callers can still see it.
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("Interrupted while waiting for response.");
				}
			}

			if (responseStream == null)
				throw new IOException("Connection closed before a response arrived.");

			return responseStream;
		}
	}

	@Override
	public final DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	@Override
	public final OutputStream openOutputStream() throws IOException {
		return requestStream;
	}

	@Override
	public final DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(requestStream);
	}

	@Override
	public final void close() throws IOException {
		if (requestId != -1) {
			// requestId is -1 when nothing was sent, so there is no id to release.
			client.releaseConnectionId(requestId);
			reset();
		}
	}
}
