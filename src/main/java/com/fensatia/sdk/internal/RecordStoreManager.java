package com.fensatia.sdk.internal;

/**
 * The <code>RecordStoreManager</code> class is used to open and
 * delete record stores.
 */
public interface RecordStoreManager {

	/**
	 * The registry creates the store when the name is unknown.
	 */
	BlobStore openRecordStore(String recordStoreName)
			throws EntryException,
			RecordSizeException,
			RecordStoreNotFoundException;

	/**
	 * Deleting a store that is still open fails.
	 */
	void deleteRecordStore(String recordStoreName)
			throws EntryException,
			RecordStoreNotFoundException;
	
}
