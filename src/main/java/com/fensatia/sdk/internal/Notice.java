package com.fensatia.sdk.internal;

/**
 * Holds a reason, a type and a text as strings.
 */
public final class Notice {
	public String reason;
	public String type;
	public String text;
}
