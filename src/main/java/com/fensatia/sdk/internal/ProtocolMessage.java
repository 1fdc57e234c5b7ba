package com.fensatia.sdk.internal;

/**
 * Protocol message with type, reference and description, plus a nested Detail with code, text and
 * index.
 */
public final class ProtocolMessage {
	public String type;
	public String reference;
	public String description;
	public Detail detail;

	public static final class Detail {
		public String code;
		public String text;
		public int index;
	}
}
