package com.fensatia.sdk.internal;

/**
 * Holds a single token string.
 */
public final class PingRequest {
	public String token;
}
