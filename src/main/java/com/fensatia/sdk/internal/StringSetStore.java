/*
 * Stores groups of string entries in SQLite table d. Each row holds a group in column b and a name
 * in column c, both written with putBase64String, plus a value in column d. loadSet returns a
 * group's names and getSet returns its values. addValue inserts a row, clearKey deletes a name
 * from all groups, and removeKey deletes a whole group. Reads collect into a HashSet, so repeated
 * names or values appear once.
 */
package com.fensatia.sdk.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

public final class StringSetStore implements StringSets {
    private static int callCounter = 0;
    private static int stepCounter = 1;
    private final SQLiteDatabase database;

    public StringSetStore(SQLiteDatabase database) {
        this.database = database;
        // Only the row id is unique, so adding the same group and name twice stores two rows; the
        // reads fold them into one set entry.
        database.execSQL("CREATE TABLE IF NOT EXISTS d(a INTEGER PRIMARY KEY, b TEXT NOT NULL, c TEXT NOT NULL, d BLOB NOT NULL)");
    }

    @Override
    public final Set<String> loadSet(String group) {
        Cursor rawQuery;
        // The group goes through encodeBase64 before matching, so the argument is compared with
        // column b in its stored form.
        rawQuery = this.database.rawQuery("SELECT * FROM d WHERE b = ?", new String[]{SecureDatabase.encodeBase64(group)});
        try {
            HashSet hashSet = new HashSet();
            while (true) {
                boolean moveToNext = rawQuery.moveToNext();
                if (moveToNext) {
                    int i = callCounter + 35;
                    stepCounter = i % 128;
                    int i2 = i % 2;
                    // Names are decoded with readBase64String. For rows (g,n1,v1), (g,n2,v2) and
                    // (g,n1,v3), loadSet("g") returns {n1, n2}.
                    hashSet.add(SecureDatabase.readBase64String(rawQuery, "c"));
                    int i3 = callCounter + 41;
                    stepCounter = i3 % 128;
                    if ((i3 % 2 == 0 ? 1 : 0) == 1) {
                        int i4 = 36 / 0;
                    }
                } else {
                    // The cursor is closed on both the normal return and the rethrow path.
                    rawQuery.close();
                    return hashSet;
                }
            }
        } catch (Throwable th) {
            rawQuery.close();
            throw th;
        }
    }

    @Override
    public final Set<String> getSet(String group) {
        Cursor rawQuery;
        rawQuery = this.database.rawQuery("SELECT * FROM d WHERE b = ?", new String[]{SecureDatabase.encodeBase64(group)});
        try {
            HashSet hashSet = new HashSet();
            while (true) {
                boolean moveToNext = rawQuery.moveToNext();
                if (moveToNext) {
                    int i = callCounter + 125;
                    stepCounter = i % 128;
                    char c = i % 2 == 0 ? 'E' : '8';
                    if (c != '8') {
                        // Values are read with readString, pairing with putString in addValue. For
                        // the rows above, getSet("g") returns {v1, v2, v3}.
                        hashSet.add(SecureDatabase.readString(rawQuery, "d"));
                        int i2 = 24 / 0;
                    } else {
                        hashSet.add(SecureDatabase.readString(rawQuery, "d"));
                    }
                } else {
                    rawQuery.close();
                    return hashSet;
                }
            }
        } catch (Throwable th) {
            rawQuery.close();
            throw th;
        }
    }

    @Override
    public final void addValue(String group, String name, String value) {
        ContentValues contentValues = new ContentValues();
        SecureDatabase.putBase64String(contentValues, "b", group);
        SecureDatabase.putBase64String(contentValues, "c", name);
        SecureDatabase.putString(contentValues, "d", value);
        // Conflict mode 5 is SQLiteDatabase.CONFLICT_REPLACE.
        this.database.insertWithOnConflict("d", null, contentValues, 5);
        int i = stepCounter + 9;
        callCounter = i % 128;
        int i2 = i % 2;
    }

    @Override
    public final void clearKey(String name) {
        int i = stepCounter + 125;
        callCounter = i % 128;
        if ((i % 2 == 0 ? '\r' : '7') == '\r') {
            // Matching on column c removes the name from every group at once.
            this.database.delete("d", "c = ?", new String[]{SecureDatabase.encodeBase64(name)});
            return;
        }
        SQLiteDatabase database = this.database;
        String[] strArr = new String[0];
        strArr[0] = SecureDatabase.encodeBase64(name);
        database.delete("d", "c = ?", strArr);
    }

    @Override
    public final void removeKey(String group) {
        int i = callCounter + 71;
        stepCounter = i % 128;
        if ((i % 2 == 0 ? (char) 0 : 28) != 0) {
            // Deletes every row of the group; an unknown group deletes nothing.
            this.database.delete("d", "b = ?", new String[]{SecureDatabase.encodeBase64(group)});
        } else {
            SQLiteDatabase database = this.database;
            String[] strArr = new String[1];
            strArr[1] = SecureDatabase.encodeBase64(group);
            database.delete("d", "b = ?", strArr);
        }
        int i2 = stepCounter + 61;
        callCounter = i2 % 128;
        if ((i2 % 2 == 0 ? '[' : 'B') == 'B') {
            ((StringSetStore) null).superHashCode();
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
