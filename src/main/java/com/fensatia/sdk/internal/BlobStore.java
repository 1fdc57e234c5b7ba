/*
 * Abstract record store where each record is a byte array addressed by an int id. Callers add,
 * read, replace and delete records, walk ids with a BlobCursor and register BlobListeners for
 * changes; name, count and enumeration declare RecordStoreNotOpenException, while the mutating and
 * lookup calls declare EntryException.
 */
package com.fensatia.sdk.internal;

/** A store of numbered byte records (MIDP record store style). */
public abstract class BlobStore {
    public abstract void closeRecordStore() throws EntryException;

    public abstract String getName() throws RecordStoreNotOpenException;

    public abstract int getNumRecords() throws RecordStoreNotOpenException;

    public abstract void addRecordListener(BlobListener listener);

    public abstract void removeRecordListener(BlobListener listener);

    public abstract int getNextRecordID() throws EntryException;

    public abstract int addRecord(byte[] data, int numBytes) throws EntryException;

    public abstract void deleteRecord(int id) throws EntryException;

    public abstract byte[] getRecord(int id) throws EntryException;

    public abstract void setRecord(int id, byte[] data, int numBytes) throws EntryException;

    public abstract BlobCursor enumerateRecords() throws RecordStoreNotOpenException;
}
