/*
 * getId resolves an id by passing the config's access point and the stored lookup key to
 * TextUtil.describeAccessPoint.
 */
package com.fensatia.sdk.internal;

/**
 * The counters are control-flow padding and do not affect the result.
 */
final class ValueResolver implements Identifiable
{
	private static int secondaryCounter;
	private static int primaryCounter = 1;
	private final String lookupKey;

	ValueResolver(String lookupKey)
	{
		super();
		this.lookupKey = lookupKey;
	}

	@Override
	public final String getId()
	{
		int next = primaryCounter + 103;
		secondaryCounter = next % 128;
		int parity = next % 2;
		// The config is fetched on each call rather than stored, so the result follows what
		// getConfig returns at that moment.
		String serverDescription = TextUtil.describeAccessPoint(ConnectionManager.getConfig().accessPoint,
				lookupKey);
		int after = secondaryCounter + 41;
		primaryCounter = after % 128;
		int afterParity = after % 2;
		return serverDescription;
	}
}
