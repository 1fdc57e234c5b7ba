package com.fensatia.sdk.internal;

import java.util.HashMap;

/**
 * The implementation of {@link RecordStoreManager} provided by this package.
 */
public class RecordStoreRegistry implements RecordStoreManager {

	/**
	 * Stores are kept in memory under the full name given to openRecordStore, without
	 * synchronization.
	 */
	private HashMap<String,BlobStore> records = new HashMap<String,BlobStore>();

	SilentRecordListener recordlistener = null;

	/**
	 * Deletes the named RecordStore.
	 */
	@Override
	public final void deleteRecordStore(String recordStoreName)
			throws RecordStoreNotFoundException, EntryException {

		BlobStore recordStore = (BlobStore) records.get(recordStoreName);

		if (recordStore == null) {

			throw new RecordStoreNotFoundException(recordStoreName);

		}

		// An open store cannot be deleted. The cast holds because openRecordStore only ever
		// creates MemoryRecordStore entries.
		if (((MemoryRecordStore)recordStore).open) {

			throw new EntryException();

		}

		records.remove(recordStoreName);

		if (recordlistener != null) {

			System.currentTimeMillis();

		}

	}

	/**
	 * Opens the named RecordStore, creating it if it does not
	 * already exist.
	 *
	 * @param recordStoreName name of RecordStore
	 * @return the opened recordStore
	 */
	@Override
	public final BlobStore openRecordStore(String recordStoreName)
			throws RecordStoreNotFoundException {

		// Repeated opens return the same instance, so every holder shares one open flag and one
		// set of records.
		BlobStore rms = (BlobStore) records.get(recordStoreName);
		if (rms == null) {
			rms = new MemoryRecordStore(this, recordStoreName);
			records.put(recordStoreName, rms);
		}

		((MemoryRecordStore) rms).open = true;
		// The listener is re-added on each open because closing clears the list; duplicates are
		// ignored.
		if (recordlistener != null)
			rms.addRecordListener(recordlistener);

		if (recordlistener != null) {
			System.currentTimeMillis();
		}

		return rms;

	}

}
