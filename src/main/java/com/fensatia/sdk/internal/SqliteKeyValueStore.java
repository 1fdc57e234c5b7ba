/*
 * Persists string properties in table e of a database supplied by the caller. Keys are passed
 * through SecureDatabase.encodeBase64, or putBase64String when writing, so reads and deletes must
 * encode the key the same way to match column b. Values are written with SecureDatabase.putString
 * and read back with readString from column c.
 */
package com.fensatia.sdk.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class SqliteKeyValueStore implements PropertyStore {
    private final SQLiteDatabase database;

    public SqliteKeyValueStore(SQLiteDatabase database) {
        this.database = database;
        // Table e: a = row id, b = key, c = value.
        database.execSQL("CREATE TABLE IF NOT EXISTS e(a INTEGER PRIMARY KEY, b TEXT UNIQUE NOT NULL, c TEXT NOT NULL)");
    }

    @Override
    public final String getProperty(String key) {
        // Matches the encoded key against column b; if no row matches, null is returned.
        Cursor cursor = database.rawQuery("SELECT * FROM e WHERE b = ?", new String[]{SecureDatabase.encodeBase64(key)});
        try {
            if (!cursor.moveToFirst()) {
                int i = opTally + 7;
                opCounter = i % 128;
                if (i % 2 == 0) {
                    int length = ((Object[]) null).length;
                }
                return null;
            }
            int i = opTally + 11;
            opCounter = i % 128;
            String value = SecureDatabase.readString(cursor, "c");
            if (i % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            return value;
        } finally {
            cursor.close();
        }
    }

    @Override
    public final void setProperty(String key, String value) {
        ContentValues values = new ContentValues();
        // The key must be encoded the same way getProperty and removeProperty encode it, or later
        // lookups will miss it.
        SecureDatabase.putBase64String(values, "b", key);
        SecureDatabase.putString(values, "c", value);
        // 5 replaces an existing row with the same key.
        this.database.insertWithOnConflict("e", null, values, 5);
        int i = opTally + 71;
        opCounter = i % 128;
        if ((i % 2 == 0 ? (char) 4 : '-') == 4) {
            int quotient = 60 / 0;
        }
    }

    @Override
    public final void removeProperty(String key) {
        int i = opTally + 95;
        opCounter = i % 128;
        if (!(i % 2 == 0)) {
            // Binding the encoded key through ? keeps it out of the SQL text.
            this.database.delete("e", "b = ?", new String[]{SecureDatabase.encodeBase64(key)});
            return;
        }
        SQLiteDatabase sQLiteDatabase = this.database;
        String[] strArr = new String[1];
        strArr[1] = SecureDatabase.encodeBase64(key);
        sQLiteDatabase.delete("e", "b = ?", strArr);
    }

    private static int opCounter = 1;
    private static int  opTally;
}
