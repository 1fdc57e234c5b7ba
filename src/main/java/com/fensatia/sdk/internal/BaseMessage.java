package com.fensatia.sdk.internal;

/**
 * Abstract base giving message types an id, a text and a numeric code.
 */
public abstract class BaseMessage {
	public String id;
	public String text;
	public int code;
}
