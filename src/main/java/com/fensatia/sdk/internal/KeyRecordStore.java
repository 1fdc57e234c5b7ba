package com.fensatia.sdk.internal;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class for managing Serializable Key RecordStores.
 */

public class KeyRecordStore {
	/**
	 * Maps Alias to KeyRecord; lookups rely on Alias comparing by byte content.
	 */
	protected final Hashtable records;
	protected boolean loaded;
	protected final ManagedRecordStore store;

	public KeyRecordStore(final ManagedRecordStoreConfig config) throws EntryException {
		this.records = new Hashtable();
		this.loaded = false;

		this.store = new ManagedRecordStore(config);
		// Loads here; once a load completes, later calls to load return at once.
		this.load();
	}

	public final SerializableKey get(final Alias alias) throws EntryException {
		this.load();
		final KeyRecord item = (KeyRecord) this.records.get(alias);
		if (item == null) {
			return null;
		} else
			return item.getKey();
	}

	/**
	 * Add a SerializableKey into the KeyRecordStore.
	 * 
	 * @param alias the key alias
	 * @param key   the SerializableKey
	 * @throws EntryException
	 */

	public final void put(final Alias alias, final SerializableKey key) throws EntryException, IOException {
		this.load();
		final Hashtable rs = this.records;
		KeyRecord item = (KeyRecord) rs.get(alias);
		if (item != null) {
			// The in-memory table changes before the write, so if writing fails the table holds
			// the new key while the stored record may not.
			item.setKey(key);
		} else {
			item = new KeyRecord(alias, key);
			rs.put(alias, item);
		}

		final ManagedRecordStore recordStore = this.store;
		synchronized (recordStore) {
			try {
				recordStore.recordStore = recordStore.manager.openRecordStore(recordStore.recordStoreName);
				// The store is opened for each operation and closed again in finally.
				recordStore.writeRecord(item.getEntry());
			} catch (EntryException ex) {
				ex.printStackTrace();
				throw ex;
			} catch (IOException ex) {
				ex.printStackTrace();
				throw ex;
			} finally {
				try {
					if (recordStore.recordStore == null) {
						throw new RecordStoreNotOpenException();
					}
					recordStore.recordStore.closeRecordStore();
				} catch (EntryException e) {
				}
			}
		}
	}

	/**
	 * Remove the key stored under the given alias.
	 * 
	 * @param alias the key alias
	 * @return the removed key, or null if none was stored
	 * @throws EntryException
	 * @throws IOException
	 */

	public final SerializableKey remove(final Alias alias) throws EntryException, IOException {
		this.load();
		final KeyRecord item = (KeyRecord) this.records.get(alias);
		if (item != null) {
			synchronized (this.store) {
				try {
					this.store.recordStore = this.store.manager.openRecordStore(this.store.recordStoreName);
					// The stored record is deleted before the table entry; if deletion throws, the
					// alias stays in the table.
					this.store.deleteRecord(item.getEntry());
				} finally {
					try {
						if (this.store.recordStore == null) {
							throw new RecordStoreNotOpenException();
						}
						this.store.recordStore.closeRecordStore();
					} catch (EntryException e) {
					}
				}
			}
			this.records.remove(alias);
			return item.getKey();
		}
		return null;
	}

	/**
	 * Load any persisted SerializableKeys into the keystore from RecordStore;
	 * Remove corrupted or invalid keys in the RecordStore.
	 * 
	 * @throws EntryException
	 */

	private void load() throws EntryException {
		// Runs until a load completes; loaded stays false if writing back the records failed.
		if (this.loaded) {
			return;
		}

		final Hashtable records = this.records;

		boolean bug = false;
		final ManagedRecordStore store = this.store;
		synchronized (store) {
			RecordIterator enumerator = null;
			Record entry;
			KeyRecord orphan;
			try {
				store.recordStore = store.manager.openRecordStore(store.recordStoreName);
				enumerator = new SimpleRecordEnumerator(store.recordStore, store.translator);
				while (enumerator.hasNextRecord()) {
					try {
						entry = enumerator.nextRecord(new KeyRecord());
						final KeyRecord item = (KeyRecord) entry.getRecord();
						// Incomplete records are deleted from the store. When two records share an
						// alias, the later one wins and the earlier one is deleted.
						if (item.isComplete()) {
							item.setEntry(entry);
							orphan = (KeyRecord) records.put(item.getAlias(), item);
							if (orphan != null) {
								store.deleteRecord(orphan.getEntry());
							}
						} else {
							store.deleteRecord(entry);
						}
					} catch (InvalidRecordIdException ex) {
						ex.printStackTrace();
					} catch (EntryException ex) {
						ex.printStackTrace();
					}
				}
			} catch (Exception e) {
				System.out.println("Exception in KeyStore load()");
				e.printStackTrace();
				bug = true;
			} finally {
				try {
					if (store.recordStore == null) {
						throw new RecordStoreNotOpenException();
					}
					store.recordStore.closeRecordStore();
				} catch (RecordStoreNotOpenException ex) {
					ex.printStackTrace();
				} catch (EntryException ex) {
					ex.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}

			try {
				store.recordStore = store.manager.openRecordStore(store.recordStoreName);
				// After a failed scan, or when the enumerator reports new records, every record in
				// the table is written back to the store.
				if (bug || (enumerator != null && store.hasNewRecords(enumerator))) {
					if (store.recordStore == null) {
						throw new RecordStoreNotOpenException();
					}
					store.recordStore.closeRecordStore();
					final Record[] allRecords = new Record[records.size()];
					int i = 0;
					final Enumeration recordEnumerator = records.elements();
					while (recordEnumerator.hasMoreElements()) {
						allRecords[i++] = ((KeyRecord) recordEnumerator.nextElement()).getEntry();
					}
					store.writeRecords(allRecords);
				} else {
					if (store.recordStore == null) {
						throw new RecordStoreNotOpenException();
					}
					store.recordStore.closeRecordStore();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// The table is emptied and loaded stays false, so the next call loads again.
				records.clear();
				return;
			}
		}
		this.loaded = true;
	}

	/**
	 * Remove all keys from the the Hashtable and record store.
	 * 
	 * @throws RecordStoreNotFoundException
	 * @throws EntryException
	 */

	public final void clear() throws RecordStoreNotFoundException, EntryException {
		final ManagedRecordStore store = this.store;
		synchronized (store) {
			// loaded stays true, so later calls do not reload from the store and the table starts
			// empty.
			store.deleteStore();
			this.records.clear();
		}
	}
}
