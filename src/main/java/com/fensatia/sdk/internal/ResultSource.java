/*
 * Single-method interface supplying a result object on request.
 */
package com.fensatia.sdk.internal;

public interface ResultSource
{
	Object getResult();
}
