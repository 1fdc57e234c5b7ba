/*
 * Stores, per string key, a map from names to string sets in a SQLite table, together with one
 * extra string per key. putValues writes the key in Base64, the extra string and the map encoded
 * as a JSON object whose members are arrays. getValues reads the row back and parses the JSON into
 * a HashMap of HashSets, while getValue returns a single stored string. Malformed JSON reads back
 * as an empty map and unreadable array elements are skipped, so reading bad stored text does not
 * throw.
 */
package com.fensatia.sdk.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores maps of string sets per key in an SQLite table, encoded as JSON.
 */
public final class SqliteSetMapStore implements SettingsStore {

    // Control-flow counters; odd or even values select paths that fail on purpose.
    private static int primaryCounter;
    private static int secondaryCounter = 1;
    private final SQLiteDatabase database;

    public SqliteSetMapStore(SQLiteDatabase database) {
        this.database = database;
        createTable();
    }

    private void createTable() {
        // The table, also named c, holds a row id in a, the encoded key in b (unique and
        // non-null), and two non-null blob columns c and d for the stored strings.
        database.execSQL(new StringBuilder("CREATE TABLE IF NOT EXISTS ").append('c').append('(').append('a').append(" INTEGER PRIMARY KEY, ").append('b').append(" TEXT UNIQUE NOT NULL, ").append('c').append(" BLOB NOT NULL, ").append('d').append(" BLOB NOT NULL)").toString());
    }

    @Override
    public final Map<String, Set<String>> getValues(String str) {
        Map<String, Set<String>> hashMap = new HashMap<>();
        // The encoded key is bound as a query argument, so it is never placed into the SQL text.
        Cursor rawQuery = database.rawQuery(new StringBuilder().append("SELECT * FROM ").append('c').append(" WHERE ").append('b').append(" = ?").toString(), new String[]{SecureDatabase.encodeBase64(str), });
        Map<String, Set<String>> values;
        try {
            // A missing row yields a new, empty, mutable map rather than null.
            values = rawQuery.moveToFirst() ? parseMap(SecureDatabase.readString(rawQuery, "")) : hashMap;
        } finally {
            rawQuery.close();
        }
        primaryCounter = (secondaryCounter + 75) % 128;
        primaryCounter = (secondaryCounter + 41) % 128;
        primaryCounter = (secondaryCounter + 83) % 128;
        return values;
    }

    @Override
    public final String getValue(String str) {
        int step = primaryCounter + 121;
        secondaryCounter = step % 128;
        Cursor rawQuery = database.rawQuery(new StringBuilder().append("SELECT * FROM ").append('c').append(" WHERE ").append('b').append(" = ?").toString(), new String[]{SecureDatabase.encodeBase64(str), });
        String value;
        try {
            if (rawQuery.moveToFirst()) {
                step = primaryCounter + 119;
                secondaryCounter = step % 128;
                value = SecureDatabase.readString(rawQuery, "");
                if (step % 2 == 0) {
                    int quotient = 30 / 0;
                }
            } else {
                // A missing key yields the empty string, not null.
                value = "";
            }
        } finally {
            rawQuery.close();
        }
        step = secondaryCounter + 51;
        primaryCounter = step % 128;
        return value;
    }

    @Override
    public final void putValues(String str, String useState, Map<String, Set<String>> map) {
        int step = secondaryCounter + 17;
        primaryCounter = step % 128;
        if (step % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        // A null map writes nothing and leaves any existing row for the key unchanged.
        if (map == null) {
            step = primaryCounter + 113;
            secondaryCounter = step % 128;
            return;
        }
        // Example: a map with key x and the set {1, 2} becomes a JSON object whose member x is an
        // array of "1" and "2" in the set's iteration order.
        String json = toJson(map);
        ContentValues contentValues = new ContentValues();
        SecureDatabase.putBase64String(contentValues, "", str);
        SecureDatabase.putString(contentValues, "", useState);
        SecureDatabase.putString(contentValues, "", json);
        // Conflict algorithm 5 is replace, so writing an existing key overwrites both stored
        // strings.
        this.database.insertWithOnConflict("", null, contentValues, 5);
        step = primaryCounter + 113;
        secondaryCounter = step % 128;
    }

    @Override
    public final void removeValues(String str) {
        int step = primaryCounter + 107;
        secondaryCounter = step % 128;
        // The key is Base64-encoded in the same way as in the reads, so only that key's row is
        // removed.
        this.database.delete("", "", new String[]{SecureDatabase.encodeBase64(str), });
        step = secondaryCounter + 29;
        primaryCounter = step % 128;
        if (step % 2 != 0) {
            ((SqliteSetMapStore) null).hashCode();
        }
    }

    private static String toJson(Map<String, Set<String>> map) {
        String str;
        try {
            JSONObject json = new JSONObject();
            int step = primaryCounter + 67;
            secondaryCounter = step % 128;
            for (String key : map.keySet()) {
                JSONArray array = new JSONArray();
                // Each set becomes one JSON array, holding its elements in the order the set's
                // iterator returns them.
                Iterator<String> it = map.get(key).iterator();
                while (it.hasNext()) {
                    step = secondaryCounter + 21;
                    primaryCounter = step % 128;
                    array.put(it.next());
                    if (step % 2 != 0) {
                        ((SqliteSetMapStore) null).hashCode();
                    }
                }
                json.put(key, array);
            }
            str = json.toString();
        } catch (JSONException e) {
            // A JSON error stores an empty string, which parseMap then treats as malformed text.
            str = "";
        }
        return str;
    }

    private static Map<String, Set<String>> parseMap(String str) {
        Map<String, Set<String>> hashMap;
        JSONObject json;
        Iterator<String> keys;
        try {
            hashMap = new HashMap<>();
            json = new JSONObject(str);
            keys = json.keys();
        } catch (JSONException e) {
            // Text that does not parse as a JSON object yields an empty map instead of an
            // exception.
            return new HashMap<>();
        }
        int step = primaryCounter + 69;
        secondaryCounter = step % 128;
        if (step % 2 == 0) {
            ((SqliteSetMapStore) null).hashCode();
        }
        try {
            while (keys.hasNext()) {
                step = secondaryCounter + 3;
                primaryCounter = step % 128;
                String next = keys.next();
                // Every member must be an array; a single non-array value discards the whole map
                // through the catch below, instead of skipping that key.
                hashMap.put(next, toSet(json.getJSONArray(next)));
                if (step % 2 != 0) {
                    ((SqliteSetMapStore) null).hashCode();
                }
            }
        } catch (JSONException e) {
            return new HashMap<>();
        }
        return hashMap;
    }

    private static Set<String> toSet(JSONArray array) {
        int length = array.length();
        // The set is sized to the array length, and duplicate strings in the array collapse into a
        // single entry.
        Set<String> hashSet = new HashSet<>(length);
        secondaryCounter = (primaryCounter + 51) % 128;
        for (int i = 0; i < length; i++) {
            try {
                hashSet.add(array.getString(i));
            } catch (JSONException e) {
                // entries that cannot be read as strings are skipped
            }
            primaryCounter = (secondaryCounter + 9) % 128;
        }
        return hashSet;
    }
}
