/*
 * Persists AppInfo records in SQLite table b, keyed by their id, and serves reads from a static
 * in-memory cache shared by all instances. The constructor creates or upgrades the table. Reads
 * load the whole table into the cache when it is not yet loaded. saveRecord writes to the table
 * and mirrors only a successful insert into the cache, while removal drops the id from both.
 * Column values go through SecureDatabase helpers, and the id column is stored with
 * putBase64String.
 */
package com.fensatia.sdk.internal;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collection;
import java.util.List;

public class DatabaseEntryStore implements RecordRepository {

    static int stepCounter = 1;
    private static final String logTag = DatabaseEntryStore.class.getSimpleName();
    /**
     * Static, so every store in the process shares one cache. Once its loaded flag is set, this
     * class does not read the table into it again.
     */
    static EntryMap cache = new InMemoryEntryMap();
    static int operationSlot;
    private final SQLiteDatabase database;

    static {
        int i = stepCounter + 33;
        operationSlot = i % 128;
        if ((i % 2 != 0 ? 83 : 21) == 83) {
            int length = ((Object[]) null).length;
        }
    }

    public DatabaseEntryStore(SQLiteDatabase database) {
        this.database = database;
        // Column b holds the record id and is UNIQUE, which makes the replace-on-conflict insert
        // in saveRecord overwrite an existing record with the same id.
        database.execSQL("CREATE TABLE IF NOT EXISTS b(a INTEGER PRIMARY KEY, b TEXT UNIQUE NOT NULL, c BLOB NOT NULL, d BLOB, e BLOB NOT NULL, f BLOB NOT NULL, g BLOB NOT NULL)");
        // The column addition and the row reset share one transaction, so a failure rolls both
        // back and the column check runs again on the next construction.
        try {
            database.beginTransaction();
            // Tables created before column g existed get it added and their rows reset
            if (!SecureDatabase.hasColumn(database, "b", "g")) {
                // SQLite needs a default when a NOT NULL column is added to a table that already
                // has rows; the update below then overwrites it.
                database.execSQL("ALTER TABLE b ADD COLUMN g BLOB NOT NULL DEFAULT x'0000'");
                ContentValues contentValues = new ContentValues();
                SecureDatabase.putString(contentValues, "c", "0");
                SecureDatabase.putInt(contentValues, "g", 263);
                // With a null where clause the update touches every row, setting c to "0" and g to
                // 263. Conflict mode 5 is SQLiteDatabase.CONFLICT_REPLACE.
                database.updateWithOnConflict("b", contentValues, null, null, 5);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public final AppInfo getRecord(String name) {
        // Lookups never query the table directly: after the one-time load they go only to the
        // cache, and an id missing there yields null.
        if ((cache.isLoaded() ? '7' : ')') != '7') {
            int i = stepCounter + 25;
            operationSlot = i % 128;
            if (i % 2 != 0) {
                cache.load(this.database);
                int i2 = 77 / 0;
            } else {
                cache.load(this.database);
            }
        }
        if ((cache.containsKey(name) ? '\'' : ';') != ';') {
            AppInfo appInfo = cache.get(name);
            int i3 = operationSlot + 39;
            stepCounter = i3 % 128;
            if (i3 % 2 == 0) {
                int i4 = 87 / 0;
            }
            return appInfo;
        }
        return null;
    }

    @Override
    public final synchronized void saveRecord(AppInfo appInfo) {
        ContentValues contentValues = new ContentValues();
        SecureDatabase.putBase64String(contentValues, "b", appInfo.id);
        SecureDatabase.putString(contentValues, "c", appInfo.version);
        SecureDatabase.putString(contentValues, "d", appInfo.name);
        SecureDatabase.putString(contentValues, "e", appInfo.hostname);
        SecureDatabase.putInt(contentValues, "f", appInfo.port);
        SecureDatabase.putInt(contentValues, "g", appInfo.esocketProtocolVersion);
        // insertWithOnConflict returns -1 on failure, so the cache changes only after the row is
        // written, under the same id as column b.
        if ((this.database.insertWithOnConflict("b", null, contentValues, 5) != -1 ? 1 : 0) == 1) {
            int i = operationSlot + 15;
            stepCounter = i % 128;
            int i2 = i % 2;
            cache.put(appInfo.id, appInfo);
        }
        int i3 = operationSlot + 37;
        stepCounter = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * Returns the ids from the cache, loading table b first when the cache has not been loaded.
     */
    @Override
    public final synchronized List<String> getNames() {
        int i = stepCounter + 55;
        operationSlot = i % 128;
        if ((i % 2 != 0 ? 50 : 81) != 50) {
            if (cache.isLoaded()) {
                return cache.keys();
            }
        } else {
            boolean isLoaded = cache.isLoaded();
            int i2 = 96 / 0;
            if (isLoaded) {
                return cache.keys();
            }
        }
        int i3 = stepCounter + 7;
        operationSlot = i3 % 128;
        int i4 = i3 % 2;
        cache.load(this.database);
        return cache.keys();
    }

    @Override
    public final synchronized Collection<AppInfo> getAll() {
        if ((cache.isLoaded() ? '[' : 'U') == 'U') {
            int i = stepCounter + 79;
            operationSlot = i % 128;
            if (i % 2 != 0) {
                cache.load(this.database);
                int length = ((Object[]) null).length;
            } else {
                cache.load(this.database);
            }
        }
        // With InMemoryEntryMap, values() builds a new list, so callers cannot alter the cache
        // through the returned collection.
        Collection<AppInfo> values = cache.values();
        int i2 = stepCounter + 121;
        operationSlot = i2 % 128;
        if (i2 % 2 != 0) {
            ((DatabaseEntryStore) null).superHashCode();
            return values;
        }
        return values;
    }

    @Override
    public final synchronized void removeRecord(String name) {
        int i = stepCounter + 11;
        operationSlot = i % 128;
        int i2 = i % 2;
        // The cache entry goes first. The where argument is the id passed through encodeBase64, so
        // it is compared with column b in its stored form.
        cache.removeKey(name);
        this.database.delete("b", "b = ?", new String[]{SecureDatabase.encodeBase64(name)});
        int i3 = stepCounter + 77;
        operationSlot = i3 % 128;
        if ((i3 % 2 != 0 ? 0 : 1) != 1) {
            int i4 = 90 / 0;
        }
    }

    /**
     * The cache contract used by the store: load fills the cache from table b, and isLoaded tells
     * the store whether that has happened yet.
     */
    interface EntryMap {
        boolean containsKey(String name);

        AppInfo get(String name);

        boolean isLoaded();

        List<String> keys();

        void load(SQLiteDatabase database);

        void put(String name, AppInfo appInfo);

        void removeKey(String name);

        Collection<AppInfo> values();
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
