/*
 * Cursor over a BlobStore's record ids that copies every id and byte array from the store's
 * backing map into entries and hands ids out in that order. rebuild refreshes the copy and
 * restarts at the first entry, and the listener calls it on every add, change or delete
 * notification.
 */
package com.fensatia.sdk.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

public final class RecordEnumerator implements BlobCursor
{
	final class Entry
	{
		int id;
		byte[] data;

		Entry(int id, byte[] data)
		{
			this.id = id;
			this.data = data;
		}
	}

	private BlobStore recordStore;
	private RecordFilter filter;
	RecordComparator comparator;
	private ArrayList entries = new ArrayList();
	private int index;
	private BlobListener listener = new BlobListener()
	{
		@Override
		public final void recordAdded(BlobStore recordStore, int recordId)
		{
			rebuild();
		}

		@Override
		public final void recordChanged(BlobStore recordStore, int recordId)
		{
			rebuild();
		}

		@Override
		public final void recordDeleted(BlobStore recordStore, int recordId)
		{
			rebuild();
		}
	};
	private boolean initialized;

	/**
	 * Constructs an enumeration over all records of the given recordStore,
	 * without a filter or comparator.
	 */
	public RecordEnumerator(BlobStore recordStore)
	{
		this.recordStore = recordStore;
		filter = null;
		comparator = null;
		initialized = false;
		rebuild();
	}

	@Override
	public final int nextRecordId() throws InvalidRecordIdException
	{
		// Past the end it throws rather than returning a sentinel id.
		if (index >= entries.size()) throw (new InvalidRecordIdException());
		int id = ((Entry) (entries.get(index))).id;
		index++;
		return id;
	}

	@Override
	public final boolean hasNextRecord()
	{
		return (index == entries.size()) ? false : true;
	}

	public final void rebuild()
	{
		entries.clear();
		index = 0;
		// Requires the store to be a MemoryRecordStore; order follows its records map iteration.
		Iterator i = ((MemoryRecordStore) recordStore).records.entrySet().iterator();
		while (i.hasNext())
		{
			Map.Entry current = (Map.Entry) i.next();
			// With the shown constructor filter is null, so every record is copied.
			if (filter != null)
			{
				current.getValue();
				if (!filter.matches()) continue;
			}
			entries.add(new Entry(((Integer) current.getKey()).intValue(), (byte[]) current.getValue()));
		}

		if (comparator != null)
		{
			Collections.sort(entries, new Comparator()
			{
				@Override
				public final int compare(Object o1, Object o2)
				{
					// Ordering depends only on comparator.order(): 0 means equal, 1 sorts o1 after
					// o2, anything else sorts it before.
					int order = comparator.order();
					if (order == 0) return 0;
					else if (order == 1) return 1;
					return -1;
				}
			});
		}
	}
}
