/*
 * Walks a store's record ids through its cursor, reads each record, passes it through the optional
 * filter's encrypt call, and deserializes it into a caller-supplied object that is returned with
 * its id. Filter failures and I/O failures are rethrown as EntryException.
 */
package com.fensatia.sdk.internal;

import java.io.IOException;

public final class SimpleRecordEnumerator implements RecordIterator {

	BlobStore recordStore;
	BlockTransform filter;
	BlobCursor recordEnum;
	int recordReadCount;

	public SimpleRecordEnumerator(
			BlobStore recordStore,
			BlockTransform filter)
					throws RecordStoreNotOpenException {

		// A null store is reported as not open rather than as a null argument.
		if (recordStore == null) {

			throw new RecordStoreNotOpenException();

		}

		this.recordStore = recordStore;
		this.filter = filter;
		recordEnum = recordStore.enumerateRecords();
		recordReadCount = 0;

	}

	@Override
	public final boolean hasNextRecord() {

		return recordEnum.hasNextRecord();

	}

	@Override
	public final Record nextRecord(StreamSerializable obj)
			throws InvalidRecordIdException, RecordStoreNotOpenException, EntryException {

		int recordId = recordEnum.nextRecordId();

		try {

			// MemoryRecordStore returns null for a zero-length record, so the filter and
			// deserializer may receive null.
			byte[] data = recordStore.getRecord(recordId);
			if (filter != null)
				try {
					data = filter.encrypt(data);
				} catch (Exception e) {
					// Only the message is kept; the original exception is not chained.
					throw new EntryException(e.getMessage());
				}
			SerializationUtil.deserialize(obj, data);

		} catch (IOException e) {
			throw new EntryException(e.getMessage());
		}

		// Increase read count
		recordReadCount++;

		return (new Record(recordId, obj));
	}

	@Override
	public final String toString() {

		return "SimpleRecordEnumerator{recordReadCount=" + recordReadCount + ", recordStore=" + recordStore + ", recEnum=" + recordEnum + '}';

	}

}
