package com.fensatia.sdk.internal;

import java.util.Map;

/**
 * Account profile with identity fields, an optional Signer and two entry maps, current and
 * archived, each entry pairing attributes with a DeviceSink.
 */
public final class Profile {
	public String accountId;
	public String label;
	public long revision;
	public String endpoint;
	public long createdAt;

	public Signer signer;
	public Map<String, Entry> entries;
	public Map<String, Entry> archivedEntries;

	public static final class Entry {
		public Map<String, String> attributes;
		public DeviceSink key;
	}
}
