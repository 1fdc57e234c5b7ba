/*
 * Base for PostTransport implementations, supplying a helper that sends bytes as an HTTP POST body
 * and returns the full response body.
 */
package com.fensatia.sdk.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

abstract class HttpTransport implements PostTransport {

	protected static byte[] sendPost(HttpURLConnection connection, byte[] requestBytes) throws IOException {
		connection.setDoOutput(true);
		// Exactly requestBytes.length bytes are streamed; redirects are not followed, so a 3xx
		// reply ends in the IOException below.
		connection.setFixedLengthStreamingMode(requestBytes.length);
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Host", connection.getURL().getHost());
		connection.setRequestProperty("Cache-Control", "no-cache");
		connection.setRequestProperty("Content-Type", "application/octet-stream");

		try {
			OutputStream os = connection.getOutputStream();
			os.write(requestBytes);
			os.flush();
			// getInputStream itself throws for 4xx and 5xx statuses.
			InputStream is = connection.getInputStream();
			int responseCode = connection.getResponseCode();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
				return SerializationUtil.readFully(is);
			else
				throw new IOException("HTTP response code: "+responseCode);
		}
		finally {
			// Runs whether the exchange succeeds or throws.
			connection.disconnect();
		}
	}

}
