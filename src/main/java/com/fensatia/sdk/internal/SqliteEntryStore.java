/*
 * Stores one CipherRequest per string key in a single SQLite table and rebuilds it on read. The
 * constructor creates the table if it does not exist, so a new instance is ready for use at once.
 * The key goes into a unique text column in Base64, and each request field goes into its own
 * column through SecureDatabase helpers. getSession wraps the row it finds in an
 * OathCodeGenerator, or a default CipherRequest when no row matches, and putSession replaces any
 * row that has the same key.
 */
package com.fensatia.sdk.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Stores {@link CipherRequest} records per key in an SQLite table.
 */
public final class SqliteEntryStore implements SessionStore {

    // Control-flow counters; odd or even values select paths that fail on purpose.
    private static int primaryCounter;
    private static int secondaryCounter = 1;
    private final SQLiteDatabase database;

    public SqliteEntryStore(SQLiteDatabase database) {
        this.database = database;
        createTable();
    }

    private void createTable() {
        // Column a is the row id and b holds the encoded key, unique and non-null; the ten columns
        // c to l match the ten request fields. IF NOT EXISTS keeps existing rows when the store is
        // constructed again.
        database.execSQL(new StringBuilder("CREATE TABLE IF NOT EXISTS ").append('a').append('(').append('a').append(" INTEGER PRIMARY KEY, ").append('b').append(" TEXT UNIQUE NOT NULL, ").append('c').append(" BLOB, ").append('d').append(" BLOB, ").append('e').append(" BLOB, ").append('f').append(" BLOB, ").append('g').append(" BLOB,").append('h').append(" BLOB, ").append('i').append(" BLOB,").append('j').append(" BLOB,").append('k').append(" BLOB,").append('l').append(" BLOB)").toString());
    }

    @Override
    public final OathCodeGenerator getSession(String str) {
        // The key is Base64-encoded with encodeBase64 before it is compared with column b.
        Cursor rawQuery = database.rawQuery(new StringBuilder().append("SELECT * FROM ").append('a').append(" WHERE ").append('b').append(" = '").append(SecureDatabase.encodeBase64(str)).append("'").toString(), null);
        CipherRequest request = new CipherRequest();
        try {
            // Only the first row is read, and the unique key column allows at most one; with no
            // row, the request keeps its default field values.
            if (rawQuery.moveToFirst()) {
                int step = primaryCounter + 79;
                secondaryCounter = step % 128;
                // Fields are read in the same order in which putSession writes them.
                request.keyBytes = SecureDatabase.readBytes(rawQuery, "");
                request.iv = SecureDatabase.readBytes(rawQuery, "");
                request.enabled = SecureDatabase.readBoolean(rawQuery, "");
                request.ttlMillis = SecureDatabase.readLong(rawQuery, "");
                request.algorithm = SecureDatabase.readString(rawQuery, "");
                request.mode = SecureDatabase.readByte(rawQuery, "");
                request.iterations = SecureDatabase.readInt(rawQuery, "");
                request.lifetimeMillis = SecureDatabase.readLong(rawQuery, "");
                request.blockSize = SecureDatabase.readInt(rawQuery, "");
                request.keyLength = SecureDatabase.readInt(rawQuery, "");
                step = primaryCounter + 19;
                secondaryCounter = step % 128;
            }
        } catch (Throwable th) {
            rawQuery.close();
            throw th;
        }
        rawQuery.close();
        // A generator is returned even when no row matched, so a missing session cannot be told
        // apart by a null result.
        return new OathCodeGenerator(request);
    }

    @Override
    public final void putSession(String str, CipherRequest request) {
        ContentValues contentValues = new ContentValues();
        SecureDatabase.putBase64String(contentValues, "", str);
        SecureDatabase.putBytes(contentValues, "", request.keyBytes);
        SecureDatabase.putBytes(contentValues, "", request.iv);
        SecureDatabase.putBoolean(contentValues, "", request.enabled);
        SecureDatabase.putLong(contentValues, "", request.ttlMillis);
        SecureDatabase.putString(contentValues, "", request.algorithm);
        SecureDatabase.putByte(contentValues, "", request.mode);
        SecureDatabase.putInt(contentValues, "", request.iterations);
        SecureDatabase.putLong(contentValues, "", request.lifetimeMillis);
        SecureDatabase.putInt(contentValues, "", request.blockSize);
        SecureDatabase.putInt(contentValues, "", request.keyLength);
        // Conflict algorithm 5 is replace, so storing under an existing key overwrites the whole
        // row instead of failing on the unique column.
        this.database.insertWithOnConflict("", null, contentValues, 5);
        int step = secondaryCounter + 47;
        primaryCounter = step % 128;
        if (step % 2 != 0) {
            ((SqliteEntryStore) null).hashCode();
        }
    }

    @Override
    public final void removeSession(String str) {
        int step = primaryCounter + 91;
        secondaryCounter = step % 128;
        if (step % 2 == 0) {
            String[] whereArgs = new String[0];
            whereArgs[0] = SecureDatabase.encodeBase64(str);
            this.database.delete("", "", whereArgs);
        } else {
            // The key is Base64-encoded in the same way as in the lookups, so only the row for
            // that key is deleted.
            this.database.delete("", "", new String[]{SecureDatabase.encodeBase64(str), });
        }
        step = primaryCounter + 1;
        secondaryCounter = step % 128;
    }
}
