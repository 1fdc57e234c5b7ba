package com.fensatia.sdk.internal;

/**
 * Iterates over the records of a store, reading each one into a
 * serializable object.
 */
public interface RecordIterator {

	/**
	 * Fills the given object from the next record's bytes.
	 */
	Record nextRecord(StreamSerializable obj) throws InvalidRecordIdException, RecordStoreNotOpenException, EntryException;

	boolean hasNextRecord();

}
