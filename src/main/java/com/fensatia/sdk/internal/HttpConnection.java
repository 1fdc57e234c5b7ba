package com.fensatia.sdk.internal;

/**
 * Http connection.
 *
 */

public interface HttpConnection extends ContentConnection {
	
}
