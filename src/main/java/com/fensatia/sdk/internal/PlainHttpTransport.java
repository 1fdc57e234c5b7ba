package com.fensatia.sdk.internal;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class PlainHttpTransport extends HttpTransport {
	@Override
	public final byte[] post(String endpoint, byte[] request) throws IOException {
		URL url = new URL("http://" + endpoint);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		return sendPost(connection, request);
	}
}
