/*
 * Concrete RecordStoreRegistry subclass that adds nothing beyond a public no-argument constructor.
 */
package com.fensatia.sdk.internal;

public final class RecordStoreImpl extends RecordStoreRegistry
{
	public RecordStoreImpl()
	{
		super();
	}
}
