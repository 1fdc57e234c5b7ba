/*
 * Stores Record payloads in one named BlobStore obtained from a RecordStoreManager, serializing
 * each payload with SerializationUtil and passing the bytes through the optional translator before
 * saving. writeRecords replaces the whole store: it deletes it, reopens it, appends every record
 * with a fresh id and closes it. Single-record writes and deletes, and hasNewRecords, need
 * recordStore to be open already and throw RecordStoreNotOpenException otherwise.
 */
package com.fensatia.sdk.internal;

import java.io.IOException;

public final class ManagedRecordStore
{
	public final RecordStoreManager manager;
	public final String recordStoreName;
	public BlobStore recordStore = null;
	public BlockTransform translator = null;

	public ManagedRecordStore(ManagedRecordStoreConfig config)
	{
		manager = config.recordStoreManager;
		// A null prefix is dropped; e.g. prefix "app_" with databaseName "users" names the store
		// "app_users".
		recordStoreName = new StringBuffer().append(config.prefix == null ? "" : config.prefix).append(config.databaseName).toString();
		translator = config.translator;
	}

	/**
	 * RecordStoreNotFoundException passes through unchanged; an EntryException is replaced by one
	 * whose message adds a hint to close the store first.
	 */
	public final void deleteStore() throws RecordStoreNotFoundException, EntryException
	{
		try
		{
			manager.deleteRecordStore(recordStoreName);
		}
		catch (RecordStoreNotFoundException e)
		{
			throw (e);
		}
		catch (EntryException e)
		{
			throw (new EntryException("Please close recordstore before attempting to delete it. " + e.getMessage()));
		}
	}

	public final void deleteRecord(Record record) throws InvalidRecordIdException, RecordStoreNotOpenException, EntryException
	{
		if (this.recordStore == null)
		{
			throw (new RecordStoreNotOpenException());
		}

		if (record == null)
		{
			throw (new NullPointerException("Please initialize record with record Id and exteranalizable instance before writing."));
		}

		this.recordStore.deleteRecord(record.getId());
	}

	public final void writeRecord(Record record) throws IOException, RecordStoreNotOpenException, RecordSizeException, InvalidRecordIdException, EntryException
	{
		if (this.recordStore == null)
		{
			throw (new RecordStoreNotOpenException());
		}

		if (record == null)
		{
			throw (new NullPointerException("Please initialize record with record Id and exteranalizable instance before writing."));
		}
		else if (record.getRecord() == null)
		{
			throw (new NullPointerException("Please initialize exteranalizable instance to write from."));
		}

		// A negative id means not yet stored: the store's next id is written into the record
		// before adding, so the caller sees the assigned id; otherwise the stored record with that
		// id is overwritten.
		int recordId = record.getId();

		byte[] data = null;
		if (recordId < 0)
		{
			recordId = this.recordStore.getNextRecordID();
			record.setId(recordId);
			data = SerializationUtil.serialize(record.getRecord());
			// Translator failures surface as an EntryException carrying only the original message.
			if (translator != null)
			{
				try
				{
					data = translator.decrypt(data);
				}
				catch (Exception ex)
				{
					throw new EntryException(ex.getMessage());
				}
			}
			recordStore.addRecord(data, data.length);
		}
		else
		{
			data = SerializationUtil.serialize(record.getRecord());
			if (translator != null)
			{
				try
				{
					data = translator.decrypt(data);
				}
				catch (Exception ex)
				{
					throw new EntryException(ex.getMessage());
				}
			}
			recordStore.setRecord(recordId, data, data.length);
		}
	}

	public final boolean hasNewRecords(RecordIterator enumeration) throws RecordStoreNotOpenException
	{
		if (enumeration != null)
		{
			if (enumeration instanceof SimpleRecordEnumerator)
			{
				if (enumeration.hasNextRecord())
				{
					throw (new RuntimeException("Simple record enumeration still has more records."));
				}

				if (recordStore == null)
				{
					throw (new RecordStoreNotOpenException());
				}

				// Only an exhausted SimpleRecordEnumerator is accepted; the answer compares the
				// store's record count with how many it has read, e.g. 7 stored against 5 read
				// gives true.
				return recordStore.getNumRecords() > ((SimpleRecordEnumerator) enumeration).recordReadCount;
			}
			else
			{
				throw (new ClassCastException("Expected instance of simple record enumerator."));
			}
		}
		else
		{
			throw (new NullPointerException("Please initialize simple record enumeration."));
		}
	}

	public final void writeRecords(Record[] records) throws IOException, RecordStoreNotFoundException, RecordSizeException, InvalidRecordIdException, EntryException
	{
		try
		{
			deleteStore();
			recordStore = manager.openRecordStore(recordStoreName);
			for (int i = 0; i < records.length; i++)
			{
				if (records[i] == null)
				{
					throw (new NullPointerException("Please initialize record with record Id and exteranalizable instance before writing."));
				}
				// Ids are reset to -1 so each record is appended with a new id, in array order,
				// replacing any id it carried.
				records[i].setId(-1);
				writeRecord(records[i]);
			}
		}
		finally
		{
			// Runs even if a write fails, closing the opened store; an EntryException from closing
			// is ignored.
			try
			{
				if (recordStore == null)
				{
					throw (new RecordStoreNotOpenException());
				}

				recordStore.closeRecordStore();
			}
			catch (EntryException e)
			{

			}
		}
	}

	@Override
	public final String toString()
	{
		return new StringBuffer("ManagedRecordStore{databasename=").append(recordStoreName).append(", recordStore=").append(recordStore).append('}').toString();
	}
}
