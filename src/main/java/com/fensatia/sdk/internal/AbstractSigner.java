/*
 * Signer base whose final getSupportedAlgorithms always throws UnsupportedOperationException;
 * subclasses implement only sign.
 */
package com.fensatia.sdk.internal;

public abstract class AbstractSigner implements Signer {
	@Override
	public final String[] getSupportedAlgorithms() {
		throw new UnsupportedOperationException();
	}
}
