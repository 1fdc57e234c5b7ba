/*
 * Keeps byte-array records in one SQLite table with an integer id primary key and a data blob
 * column, created when the store is constructed. addRecord, setRecord and deleteRecord write to
 * the table and then notify every registered BlobListener while holding the store's monitor.
 * enumerateRecords returns a BlobIterator that copies all rows into a map when it is created and
 * walks that map's key set. As a listener, the iterator updates its copy only while its listening
 * flag is set, and otherwise unregisters itself. Adding a listener puts the store back into the
 * manager's cache, and removing the last listener evicts it through the owner's closer.
 */
package com.fensatia.sdk.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class SqliteBlobStore extends BlobStore {
    final String tableName;
    private final KeystoreManager.StoreCloser owner;
    final SQLiteDatabase database;
    /**
     * TreeSet orders listeners by natural ordering, so a listener class must be Comparable or add
     * throws ClassCastException.
     */
    private final Set<BlobListener> listeners = new TreeSet();

    /**
     * Iterates a map from id to data, so ids come in HashMap key order, not ascending id order.
     */
    final class BlobIterator implements BlobCursor, BlobListener {
        private Iterator<Integer> ids;
        private Map<Integer, Object> records;
        private boolean moved = false;
        private int previousId;
        private int currentId;
        private RecordFilter filter = null;
        private boolean listening = false;

        BlobIterator() {
            load();
        }

        /**
         * Rebuilds the map under the store's monitor, keeping a row when no filter is set or the
         * filter matches, then restarts iteration.
         */
        private void load() {
            synchronized (SqliteBlobStore.this) {
                this.records = new HashMap();
                Cursor rawQuery = SqliteBlobStore.this.database.rawQuery("SELECT id,data FROM " + SqliteBlobStore.this.tableName, null);
                if (rawQuery == null) {
                    return;
                }
                try {
                    // moveToFirst returns false on an empty table, so the loop is skipped and the
                    // map stays empty.
                    if(rawQuery.moveToFirst()){
                        do{
                            int id = rawQuery.getInt(rawQuery.getColumnIndexOrThrow("id"));
                            byte[] blob = rawQuery.getBlob(rawQuery.getColumnIndexOrThrow("data"));
                            if (this.filter==null || this.filter.matches()) {
                                this.records.put(Integer.valueOf(id), blob);
                            }
                        }while(rawQuery.moveToNext()) ;
                    }
                } finally {
                    rawQuery.close();
                }
                reset();
            }
        }

        @Override
        public final int nextRecordId() throws InvalidRecordIdException {
            int i = iterState + 41;
            iterCounter = i % 128;
            if (!(i % 2 == 0)) {
                // Keeps the id returned by the previous call before advancing.
                this.previousId = this.currentId;
                moved = true;
            } else {
                this.previousId = this.currentId;
                this.moved = false;
            }
            // Advances the key-set iterator, which throws NoSuchElementException when no ids
            // remain, so callers check hasNextRecord first.
            this.currentId = this.ids.next().intValue();
            i = this.currentId;
            int i2 = iterState + 91;
            iterCounter = i2 % 128;
            if (i2 % 2 == 0) {
                ((Object) null).hashCode();
            }
            return i;
        }

        @Override
        public final boolean hasNextRecord() {
            int i = iterState + 39;
            iterCounter = i % 128;
            boolean hasNext;
            if (i % 2 != 0) {
                hasNext = this.ids.hasNext();
            } else {
                hasNext = this.ids.hasNext();
                ((Object) null).hashCode();
            }
            i = iterState + 31;
            iterCounter = i % 128;
            if (!(i % 2 == 0)) {
                return hasNext;
            }
            int length = ((Object[]) null).length;
            return hasNext;
        }

        private synchronized void reset() {
            int i = iterState + 25;
            iterCounter = i % 128;
            i = i % 2;
            // A fresh key-set iterator restarts enumeration from the first key of the current map.
            this.ids = this.records.keySet().iterator();
            this.moved = false;
            i = iterCounter + 113;
            iterState = i % 128;
            if (i % 2 != 0) {
                int quotient = 60 / 0;
            }
        }

        @Override
        public final void recordAdded(BlobStore blobStore, int id) {
            byte[] data;
            // Once listening is cleared, a callback unregisters this cursor instead of updating
            // the map.
            if (!this.listening) {
                blobStore.removeRecordListener(this);
                return;
            }
            try {
                // The new row is read back from the store; if that read throws, the addition is
                // ignored.
                data = blobStore.getRecord(id);
            } catch (Exception e) {
                return;
            }
            if (this.filter.matches()) {
                synchronized (this) {
                    this.records.put(Integer.valueOf(id), data);
                }
            }
        }

        @Override
        public final void recordChanged(BlobStore blobStore, int id) {
            if (!this.listening) {
                blobStore.removeRecordListener(this);
                return;
            }
            synchronized (this) {
                // A changed record is dropped from the map rather than refreshed, so the cursor
                // stops yielding that id instead of returning its old bytes.
                if (this.records.containsKey(Integer.valueOf(id))) {
                    this.records.remove(Integer.valueOf(id));
                }
            }
        }

        @Override
        public final void recordDeleted(BlobStore blobStore, int id) {
            int i = iterCounter + 99;
            iterState = i % 128;
            i = i % 2;
            if (!this.listening) {
                i = iterCounter + 41;
                iterState = i % 128;
                i = i % 2;
                blobStore.removeRecordListener(this);
                i = iterState + 21;
                iterCounter = i % 128;
                if (i % 2 == 0) {
                    int length = ((Object[]) null).length;
                }
            }
            // Removing an id the map doesn't hold leaves the map unchanged.
            this.records.remove(Integer.valueOf(id));
            i = iterCounter + 109;
            iterState = i % 128;
            if (i % 2 != 0) {
                ((Object) null).hashCode();
            }
        }

        private static int iterState = 0;
        private static int  iterCounter = 1;
    }

    @Override
    public final String getName() throws RecordStoreNotOpenException {
        int i = opCounter + 83;
        opState = i % 128;
        i = i % 2;
        String str = this.tableName;
        i = opCounter + 95;
        opState = i % 128;
        i = i % 2;
        return str;
    }

    /**
     * IF NOT EXISTS keeps the existing rows when a name is reopened, and a new store is usable as
     * soon as it is constructed.
     */
    SqliteBlobStore(SQLiteDatabase sQLiteDatabase, String name, KeystoreManager.StoreCloser storeCloser) {
        this.database = sQLiteDatabase;
        this.tableName = name;
        this.owner = storeCloser;
        sQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + this.tableName + "(id INTEGER PRIMARY KEY, data BLOB)");
    }

    @Override
    public final int getNumRecords() {
        int i = opState + 41;
        opCounter = i % 128;
        // queryNumEntries returns a long row count, which is narrowed to int here.
        int longForQuery = (int) DatabaseUtils.queryNumEntries(this.database, this.tableName);
        int i2 = opState + 111;
        opCounter = i2 % 128;
        if (i2 % 2 == 0) {
            return longForQuery;
        }
        int length = ((Object[]) null).length;
        return longForQuery;
    }

    @Override
    final public void closeRecordStore() {
        synchronized (this) {
            // Closing only evicts this store from the manager's cache; the shared database stays
            // open.
            this.owner.close(this);
        }
    }

    @Override
    public final int getNextRecordID() throws EntryException {
        int i = opState + 37;
        opCounter = i % 128;
        i = i % 2;
        if (!this.database.isOpen()) {
            throw new RecordStoreNotOpenException();
        }
        // id INTEGER PRIMARY KEY aliases ROWID, so this reads the highest id in use; for example,
        // rows with ids 3 and 7 give a next id of 8.
        Cursor rawQuery = this.database.rawQuery("SELECT MAX(ROWID) ROWID FROM " + this.tableName, null);
        if (rawQuery == null) {
            throw new EntryException();
        }
        long maxId;
        try {
            rawQuery.moveToFirst();
            maxId = rawQuery.getLong(rawQuery.getColumnIndexOrThrow("ROWID"));
        } finally {
            rawQuery.close();
        }
        int next = (int) maxId + 1;
        i = opCounter + 5;
        opState = i % 128;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        i = opCounter + 125;
        opState = i % 128;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return next;
    }

    @Override
    final public int addRecord(byte[] data, int size) throws EntryException {
        int id;

        if(database.isOpen()){
            // Only the first size bytes are stored, so a caller may pass a larger buffer; a size
            // beyond data.length makes arraycopy throw.
            byte[] copy = new byte[size];
            System.arraycopy(data, 0, copy, 0, size);
            ContentValues values = new ContentValues();
            values.put("data", copy);
            long rowId = 0;
            try{
                // The id column is left out, so SQLite assigns the rowid, and that rowid becomes
                // the record id.
                rowId = database.insert(tableName, null, values);
                id = (int) rowId;
            } catch (Exception e){
                throw new EntryException();
            }

            // Listeners run after the insert, so a listener that reads the record back sees the
            // new row.
            synchronized(this){
                for(BlobListener listener:listeners){
                    listener.recordAdded(this, id);
                }
            }

            return id;
        } else {
            throw new RecordStoreNotOpenException();
        }
    }

    @Override
    public final void deleteRecord(int id) {
        // Deleting an absent id changes no rows, but every listener is still notified.
        this.database.delete(this.tableName, "id=" +id, null);
        synchronized (this) {
            for (BlobListener onDelete : this.listeners) {
                onDelete.recordDeleted(this, id);
            }
        }
    }

    @Override
    public final byte[] getRecord(int id) throws EntryException {
        int i = opState + 83;
        opCounter = i % 128;
        i = i % 2;
        if (this.database.isOpen()) {
            // The data column is aliased RESULT and looked up by that name below.
            Cursor rawQuery = this.database.rawQuery("SELECT data RESULT FROM " + this.tableName + " WHERE id=" + id, null);
            if (rawQuery == null) {
                throw new InvalidRecordIdException();
            }
            byte[] blob;
            try {
                // For an id with no row the cursor is empty, so getBlob throws instead of
                // returning null.
                rawQuery.moveToFirst();
                blob = rawQuery.getBlob(rawQuery.getColumnIndexOrThrow("RESULT"));
            } finally {
                rawQuery.close();
            }
            i = opState + 101;
            opCounter = i % 128;
            if (i % 2 != 0) {
                int quotient = 7 / 0;
            }
            return blob;
        } else {
            throw new RecordStoreNotOpenException();
        }
    }

    @Override
    public final void setRecord(int id, byte[] data, int size) throws EntryException {
        if (this.database.isOpen()) {
            byte[] bytes = new byte[size];
            System.arraycopy(data, 0, bytes, 0, size);
            ContentValues contentValues = new ContentValues();
            contentValues.put("data", bytes);
            try {
                // An update on a missing id changes no rows and does not throw, and listeners are
                // still told the record changed.
                this.database.update(this.tableName, contentValues, "id=" + id, null);
            } catch (Exception e) {
                throw new EntryException();
            }
            synchronized (this) {
                for (BlobListener onUpdate : this.listeners) {
                    onUpdate.recordChanged(this, id);
                }
            }
            return;
        }
        throw new RecordStoreNotOpenException();
    }

    @Override
    public final void addRecordListener(BlobListener blobListener) {
        // Puts this store back into the manager's cache under the class lock, so a store evicted
        // when its last listener left is tracked again once a listener is added.
        KeystoreManager.StoreCloser storeCloser = this.owner;
        synchronized (KeystoreManager.class) {
            try {
                storeCloser.keystore.stores.put(getName(), this);
            } catch (RecordStoreNotOpenException e) {
            }
        }
        synchronized (this) {
            this.listeners.add(blobListener);
        }
    }

    @Override
    public final void removeRecordListener(BlobListener blobListener) {
        synchronized (this) {
            this.listeners.remove(blobListener);
            // When the last listener is removed, the store evicts itself from the manager's cache.
            if (this.listeners.isEmpty()) {
                this.owner.close(this);
            }
        }
    }

    @Override
    public final BlobCursor enumerateRecords() {
        // Each call copies the whole table now; later writes reach the cursor only through
        // listener callbacks.
        BlobCursor blobIterator = new BlobIterator();
        int i = opState + 1;
        opCounter = i % 128;
        if (i % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return blobIterator;
    }

    private static int opState = 1;
    private static int  opCounter = 0;
}
