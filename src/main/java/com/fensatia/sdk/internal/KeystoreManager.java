/*
 * Maps named record stores onto tables of one private SQLite database called Keystore and caches
 * one open BlobStore per name. Opening a name reuses the cached SqliteBlobStore or creates one,
 * which creates its table, and puts it in the shared stores map. Deleting drops the table and
 * evicts the cached entry. Each store gets the nested StoreCloser so it can remove itself from the
 * map when closed, and every access to the map takes the class-level lock, so all manager
 * instances share that one lock.
 */
package com.fensatia.sdk.internal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeystoreManager implements RecordStoreManager {
    /**
     * Lets a store evict itself from this manager's cache; a RecordStoreNotOpenException from
     * getName is swallowed, so closing never throws it.
     */
    final class StoreCloser {
        final KeystoreManager keystore = KeystoreManager.this;

        StoreCloser() {
        }

        final void close(BlobStore blobStore) {
            synchronized (KeystoreManager.class) {
                try {
                    KeystoreManager.this.stores.remove(blobStore.getName());
                } catch (RecordStoreNotOpenException e) {
                }
            }
        }
    }

    /**
     * Cache of open stores keyed by table name, read and written in this file only under the
     * KeystoreManager.class lock.
     */
    final Map<String, BlobStore> stores = new HashMap();
    private final StoreCloser closer = new StoreCloser();
    private final SQLiteDatabase database;

    public KeystoreManager(Context context) {
        // Mode 0 opens the database privately to this app.
        this.database = context.openOrCreateDatabase("Keystore", 0, null);
    }

    static int flowState = 0;
    static int  flowCounter = 1;

    @Override
    public final void deleteRecordStore(String name) throws EntryException {
        // The name must match an existing table exactly; otherwise RecordStoreNotFoundException is
        // thrown and nothing is dropped or evicted.
        List listTables = listTables();
        if (Arrays.asList(listTables.toArray(new String[listTables.size()])).contains(name)) {
            // The name is concatenated into the SQL, so it must be a valid SQLite identifier.
            this.database.execSQL("DROP TABLE IF EXISTS " + name);
            synchronized (KeystoreManager.class) {
                this.stores.remove(name);
            }
            return;
        }
        throw new RecordStoreNotFoundException(name);
    }

    @Override
    public final BlobStore openRecordStore(String name) throws EntryException {
        int i;
        int i2 = flowCounter + 51;
        flowState = i2 % 128;
        if (i2 % 2 != 0) {
            i = 88;
        } else {
            i = 55;
        }
        BlobStore openStore = openStore(name);
        if (i == 88) {
            int quotient = 38 / 0;
        }
        i2 = flowCounter + 13;
        flowState = i2 % 128;
        if (i2 % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return openStore;
    }

    /**
     * Looks up and creates under one lock, so two callers opening the same name get the same
     * instance; the SqliteBlobStore constructor creates the table if it is absent.
     */
    private BlobStore openStore(String name) throws EntryException {
        BlobStore blobStore;
        List listTables = listTables();
        Arrays.asList(listTables.toArray(new String[listTables.size()]));
        synchronized (KeystoreManager.class) {
            blobStore = this.stores.get(name);
            if (blobStore == null) {
                blobStore = new SqliteBlobStore(this.database, name, this.closer);
                this.stores.put(name, blobStore);
            }
        }
        return blobStore;
    }

    public final List<String> listTables() {
        List<String> arrayList = new ArrayList(1);
        // Each user table is one record store; android_metadata is the table Android adds itself,
        // so it is skipped, and results come back sorted by name.
        Cursor rawQuery = this.database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name!='android_metadata' order by name", null);
        try {
            rawQuery.moveToFirst();
            while (true) {
                if (rawQuery.isAfterLast()) {
                    break;
                }
                int i = flowState + 95;
                flowCounter = i % 128;
                arrayList.add(rawQuery.getString(rawQuery.getColumnIndex("name")));
                rawQuery.moveToNext();
            }
        } finally {
            // Closing in finally releases the cursor even if a read throws partway through.
            rawQuery.close();
        }
        int i = flowState + 117;
        flowCounter = i % 128;
        return arrayList;
    }
}
