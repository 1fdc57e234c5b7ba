package com.fensatia.sdk.internal;

/**
 * BaseMessage subtype that adds a prompt string.
 */
public final class ConfirmationRequest extends BaseMessage {
	public String prompt;
}
