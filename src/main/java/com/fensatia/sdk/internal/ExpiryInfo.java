package com.fensatia.sdk.internal;

/**
 * Holds a single expiry moment as a long.
 */
public final class ExpiryInfo {
	public long expiresAt;
}
