package com.fensatia.sdk.internal;

import java.util.Map;

/**
 * Configuration record holding identifying fields and two nested string maps, properties and
 * overrides.
 */
public final class ConfigDocument {
	public String name;
	public long revision;
	public long timestamp;
	public String signature;
	public Map<String, Map<String, String>> properties;
	public Map<String, Map<String, String>> overrides;
}
