package com.fensatia.sdk.internal;

/**
 * Wraps a single string value.
 */
public final class Token {
	public String value;
}
