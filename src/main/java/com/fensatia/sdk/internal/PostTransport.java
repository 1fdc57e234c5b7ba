/*
 * Contract for posting request bytes to a URL, returning response bytes.
 */
package com.fensatia.sdk.internal;

import java.io.IOException;

public abstract interface PostTransport {
	public abstract byte[] post(String url,
			byte[] requestBytes) throws IOException;

}
