package com.fensatia.sdk.internal;

/**
 * Holds a single string key and its string value.
 */
public final class KeyValue {
	public String key;
	public String value;
}
