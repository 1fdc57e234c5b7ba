package com.fensatia.sdk.internal;

/**
 * Wraps a single string attribute and a single enabled flag, each in its own nested class.
 */
public final class SecurityPolicy {
	public Attribute attribute;
	public Flags flags;

	public static final class Attribute {
		public String value;
	}

	public static final class Flags {
		public boolean enabled;
	}
}
