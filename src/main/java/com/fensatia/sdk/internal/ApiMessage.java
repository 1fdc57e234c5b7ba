/*
 * Mutable message holder with public fields and no behaviour; nested Identity holds a name/value
 * pair, Options holds flags and a label, and both carry Signer references.
 */
package com.fensatia.sdk.internal;

public final class ApiMessage {
	public String sessionId;
	public byte[] payload;
	public String[] attributes;
	public String operation;
	public Signer signer;
	public Options options;
	public Identity identity;
	public String deviceId;
	public String version;

	public static final class Identity {
		public String name;
		public String value;
	}

	public static final class Options {
		public boolean required;
		public boolean enabled;
		public String label;
		public Signer optionSigner;
	}
}
