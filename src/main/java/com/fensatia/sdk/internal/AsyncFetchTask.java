/*
 * Fetch task built from a ConnectionManager and an AuthEvent. The superclass gets the server
 * connection and this task keeps the engine. buildRequest returns the fixed TASK_KEY, and
 * buildResult asks the provider to build the service payload for the stored event.
 */
package com.fensatia.sdk.internal;

/**
 * The counters are control-flow padding; some counter states deliberately raise an exception.
 */
class AsyncFetchTask extends TimedOperation
{
	private static int secondaryCounter;
	/**
	 * The class object serves as a fixed key, so every request from any instance returns this same
	 * object.
	 */
	static final Object TASK_KEY = AsyncFetchTask.class;
	private static int primaryCounter = 1;
	private AuthProvider provider;
	private AuthEvent authEvent;

	static
	{
		int next = secondaryCounter + 9;
		primaryCounter = next % 128;
		int parity = next % 2;
	}

	public AsyncFetchTask(ConnectionManager connMgr, AuthEvent authEventForFetch)
	{
		super(connMgr.serverConnection);

		// Provider and event are set only here and read only by buildResult.
		this.provider = connMgr.engine;
		this.authEvent = authEventForFetch;
	}

	@Override
	final Object buildResult()
	{
		int next = secondaryCounter + 61;
		primaryCounter = next % 128;
		int parity = next % 2;
		Object a = provider.buildServicePayload(authEvent);
		int after = primaryCounter + 103;
		secondaryCounter = after % 128;
		int afterParity = after % 2;
		return a;
	}

	@Override
	final Object buildRequest()
	{
		int next = primaryCounter + 13;
		secondaryCounter = next % 128;
		int parity = next % 2;
		Object key = TASK_KEY;
		int after = primaryCounter + 95;
		secondaryCounter = after % 128;
		if ((after % 2 != 0 ? 1 : 0) != 1)
		{
			return key;
		}
		((AsyncFetchTask) null).baseHashCode();
		return key;
	}

	private int baseHashCode()
	{
		return super.hashCode();
	}
}
