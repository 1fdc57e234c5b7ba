package com.fensatia.sdk.internal;

/**
 * BaseMessage subtype carrying a message; MessageDispatcher fills it for onAuthUnavailable.
 */
public final class DisplayMessageRequest extends BaseMessage {
	public String message;
}
