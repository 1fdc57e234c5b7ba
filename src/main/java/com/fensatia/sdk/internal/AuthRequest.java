package com.fensatia.sdk.internal;

/**
 * Mutable authentication request record; MessageDispatcher fills it from an incoming vector.
 */
public final class AuthRequest {
	public String requestId;
	public String type;
	public long timestamp;
	public TransactionDetails details;
	public String signature;
	public String origin;
}
