package com.fensatia.sdk.internal;

/**
 * Server addressing data: base URL, scheme, host names and paths.
 */
public final class ServerConfig {
	public String baseUrl;
	public String scheme;
	public String[] hostNames;
	public String[] paths;
}
