package com.fensatia.sdk.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Records live only in this map, keyed by IDs that start at 1 and grow by one per add; deleting
 * never lowers nextRecordId, so an ID is not handed out twice. Only the registry sets open to
 * true.
 */
public final class MemoryRecordStore extends BlobStore {

	protected HashMap<Integer, byte[]> records = new HashMap<Integer,byte[]>();

	private int modCount = 0;;
	private long lastModifiedTime = 0;
	private int nextRecordId = 1;

	// listeners
	private transient ArrayList<BlobListener> listeners = new ArrayList<BlobListener>();

	protected final RecordStoreRegistry owner;
	private String name;
	transient boolean open;

	public MemoryRecordStore(RecordStoreRegistry paramRMS, String paramString) {

		owner = paramRMS;

		// Names longer than 32 characters keep only their first 32, so a 40-character name is
		// reported by getName in shortened form.
		if (paramString.length() <= 32)
			name = paramString;
		else
			name = paramString.substring(0, 32);

		// The RecordStore is not considered open yet.
		open = false;
	}

	@Override
	public final void closeRecordStore()
			throws EntryException {

		// Closing also drops every listener; the registry adds its listener again on each open.
		// Closing a store that is not open throws.
		if (!open)
			throw new RecordStoreNotOpenException();

		// TODO: shouldn't we make sure only to use thread safe versions
		// of listeners? Also, do we really need to re-hash them next time?
		if (listeners != null)
			synchronized (listeners) {
				listeners.clear();
			}

		// The store must still be open when the registry takes note of the close.
		if (!open)
			throw new RecordStoreNotOpenException();

		if (owner.recordlistener != null)
			System.currentTimeMillis();

		// Indicate that the RecordStore is now closed.
		open = false;

	}

	@Override
	public final String getName()
			throws RecordStoreNotOpenException {

		if (!open)
			throw new RecordStoreNotOpenException();

		return name;
	}

	@Override
	public final int getNumRecords()
			throws RecordStoreNotOpenException {

		if (!open)
			throw new RecordStoreNotOpenException();

		synchronized (this) {
			return records.size();
		}
	}

	@Override
	public final void addRecordListener(BlobListener recordlistener) {
		// A listener added twice is kept once, so it is notified once per event.
		synchronized (listeners) {
			if (listeners.contains(recordlistener))
				return;

			listeners.add(recordlistener);
		}
	}

	@Override
	public final void removeRecordListener(BlobListener recordlistener) {
		synchronized (listeners) {
			listeners.remove(recordlistener);
		}
	}

	private ArrayList<BlobListener> snapshotListeners() {
		synchronized (listeners) {
			return new ArrayList<BlobListener>(listeners);
		}
	}

	@Override
	public final int getNextRecordID()
			throws RecordStoreNotOpenException, EntryException {

		if (!open)
			throw new RecordStoreNotOpenException();

		synchronized (this) {
			return nextRecordId;
		}
	}

	@Override
	public final int addRecord(byte[] recordData, int numBytes)
			throws EntryException {

		if (!open)
			throw new RecordStoreNotOpenException();

		// Is record null being passed in?
		if ((recordData == null) && (numBytes > 0))
			throw new NullPointerException();

		if (numBytes > Integer.MAX_VALUE)
			throw new RecordSizeException();

		// The caller's bytes are copied, so later changes to their array do not reach the store.
		// Null data with zero length stores an empty record, and a negative length throws
		// NegativeArraySizeException.
		byte[] newRecord = new byte[numBytes];

		if (recordData != null)
			System.arraycopy(recordData, 0, newRecord, 0, numBytes);

		int assignedId = -1;
		// Storing the record and taking and bumping the ID happen under one lock, so concurrent
		// adds never get the same ID.
		synchronized (this) {

			// Store the record in our RecordStore as a byte array.
			records.put(this.nextRecordId, newRecord);
			modCount++;
			assignedId = this.nextRecordId;
			this.nextRecordId++;
			lastModifiedTime = System.currentTimeMillis();
		}

		// Listeners are called after the lock is released, so a listener may call back into the
		// store.
		notifyListeners(1, assignedId);
		return assignedId;
	}

	@Override
	public final void deleteRecord(int id)
			throws EntryException {

		if (!open)
			throw new RecordStoreNotOpenException();

		synchronized (this) {

			// Remove the record from our rms.
			if (records.remove(id) == null)
				throw new InvalidRecordIdException();

			modCount++;
			lastModifiedTime = System.currentTimeMillis();
		}

		notifyListeners(4, id);

	}

	private int getRecordSize(int id)
			throws EntryException {

		if (!open) {
			throw new RecordStoreNotOpenException();
		}

		synchronized (this) {
			byte[] found = (byte[]) records.get(id);

			if (found == null)
				throw new InvalidRecordIdException();

			return found.length;

		}
	}

	/**
	 * Internal helper method that copies the data of a record
	 * into the given buffer and then notifies the listeners of
	 * the access.
	 *
	 * @param id the ID of the record to retrieve
	 * @return number of bytes read
	 * @throws EntryException if there is a problem getting
	 *                        the record
	 */
	private int copyRecord(int id, byte[] buffer)
			throws EntryException {

		int numBytes;
		synchronized (this) {
			// Size lookup and copy share one lock, so a concurrent setRecord cannot change the
			// length between them; Java monitors are reentrant, so getRecordSize may lock again.
			numBytes = getRecordSize(id);
			System.arraycopy(records.get(id),0,buffer,0,numBytes);
		}
		notifyListeners(2, id);
		return numBytes;
	}

	@Override
	public final byte[] getRecord(int id)
			throws EntryException {

		// There is no open check here; getRecordSize throws when the store is closed.
		synchronized (this) {
			// Create an array to hold record
			byte[] data = new byte[getRecordSize(id)];
			copyRecord(id, data);
			// A zero-length record comes back as null, not as an empty array.
			return data.length > 0 ? data : null ;
		}
	}


	@Override
	public final void setRecord(int id, byte[] newData, int numBytes)
			throws EntryException, RecordSizeException {

		if (!open)
			throw new RecordStoreNotOpenException();

		if (numBytes > Integer.MAX_VALUE)
			throw new RecordSizeException();

		byte[] data = new byte[numBytes];
		System.arraycopy(newData, 0, data, 0, numBytes);

		synchronized (this) {

			// An unknown ID throws before anything changes, so setRecord never creates a record.
			if (records.remove(id) == null)
				throw new InvalidRecordIdException();

			records.put(id,data);

			// Don't forget to update the time stamp.
			modCount++;
			lastModifiedTime = System.currentTimeMillis();
		}

		notifyListeners(3, id);

	}

	@Override
	public final BlobCursor enumerateRecords()
			throws RecordStoreNotOpenException {

		if (!open)
			throw new RecordStoreNotOpenException();

		return new RecordEnumerator(this);
	}

	/**
	 * Event codes: 1 added, 2 accessed, 3 changed, 4 deleted.
	 * Accesses are not passed on to the listeners.
	 */
	private void notifyListeners(int s, int id) {

		System.currentTimeMillis();

		// Listeners that are SilentRecordListener instances receive no events at all.
		if (listeners != null)
			for (Iterator<BlobListener> iterator = snapshotListeners().iterator(); iterator.hasNext();) {

				BlobListener recordlistener = (BlobListener) iterator.next();

				if (recordlistener instanceof SilentRecordListener) {
					// silent listeners
				} else {

					switch (s) {

					case 1:

						recordlistener.recordAdded(this, id);

						break;
					case 4:

						recordlistener.recordDeleted(this, id);

						break;

					case 3:

						recordlistener.recordChanged(this, id);

						break;

					}
				}
			}
	}

}
