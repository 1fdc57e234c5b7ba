/*
 * Holds an auth id and a challenge string fixed at construction, and returns them through the
 * AppMultifactor getters. Each getter also advances two static counters modulo 128, so the order
 * of calls across all instances changes their values.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.AppMultifactor;

/**
 * The counters are control-flow padding; some counter states deliberately raise an exception.
 */
final class AppMultifactorImpl implements AppMultifactor
{
	/**
	 * Both counters are static, so every instance and both getters share them.
	 */
	private static int primaryCounter = 1;
	private static int secondaryCounter;
	private final String authId;
	private final String challenge;

	AppMultifactorImpl(String authId, String challenge)
	{
		super();
		this.authId = authId;
		this.challenge = challenge;
	}

	@Override
	public final String getChallenge()
	{
		// Example: with secondaryCounter still 0, next is 37, which is odd, so the first branch
		// returns the challenge.
		int next = secondaryCounter + 37;
		primaryCounter = next % 128;
		String result;
		if ((next % 2 == 0 ? 82 : 0) != 82)
		{
			result = challenge;
		}
		else
		{
			result = challenge;
			((AppMultifactorImpl) null).baseHashCode();
		}
		return result;
	}

	@Override
	public final String getAuthId()
	{
		int next = primaryCounter + 51;
		secondaryCounter = next % 128;
		int parity = next % 2;
		String str = authId;
		int after = secondaryCounter + 79;
		primaryCounter = after % 128;
		if ((after % 2 == 0 ? 0 : 1) != 1)
		{
			int trap = 84 / 0;
		}
		return str;
	}

	private int baseHashCode()
	{
		return super.hashCode();
	}
}
