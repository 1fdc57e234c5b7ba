/*
 * Single-method interface for anything that produces the next message.
 */
package com.fensatia.sdk.internal;

public interface ResponseSource
{
	Object nextMessage();
}
