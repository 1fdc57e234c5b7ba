/*
 * Holds the settings ManagedRecordStore copies at construction: the manager, the translator, and
 * the store name built from the package-private prefix followed by databaseName.
 */
package com.fensatia.sdk.internal;

public final class ManagedRecordStoreConfig
{
	String prefix;
	public String databaseName;
	public RecordStoreManager recordStoreManager;
	public BlockTransform translator;

	@Override
	public final String toString()
	{
		return new StringBuffer("ManagedRecordStoreConfig{databaseName=").append(databaseName).append(", prefix=").append(prefix).append(", recordStoreManager=").append(recordStoreManager).append(", translator=").append(translator).append('}').toString();
	}
}
