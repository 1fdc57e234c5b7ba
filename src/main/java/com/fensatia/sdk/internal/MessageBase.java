/*
 * Empty abstract base class offering only a no-argument constructor.
 */
package com.fensatia.sdk.internal;

public abstract class MessageBase
{
	public MessageBase()
	{
	}
}
