package com.fensatia.sdk.internal;

/**
 * Signs a digest and reports supported algorithm names; sign may throw any Exception.
 */
public interface Signer {
	byte[] sign(byte[] digest) throws Exception;
	String[] getSupportedAlgorithms();
}
