package com.fensatia.sdk.internal;

/**
 * Settings built by MessageDispatcher; ttlMillis and lifetimeMillis hold incoming values
 * multiplied by 1000.
 */
public final class CipherRequest {
	public byte[] iv;
	public String algorithm;
	public byte[] keyBytes;
	public long ttlMillis;
	public boolean enabled;
	public int iterations;
	public byte mode;
	public long lifetimeMillis;
	public int blockSize;
	public int keyLength;
}
