/*
 * The cache behind DatabaseEntryStore: a ConcurrentHashMap from record id to AppInfo, plus a flag
 * that records whether table b has been read. load walks every row and rebuilds an AppInfo from
 * its columns with SecureDatabase read helpers. It then puts each record through
 * DatabaseEntryStore's static cache rather than into this map's field directly. keys and values
 * return copies, so callers get a snapshot.
 */
package com.fensatia.sdk.internal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

final class InMemoryEntryMap implements DatabaseEntryStore.EntryMap {
    private static int callCounter = 1;
    private static int callIndex;
    /**
     * ConcurrentHashMap allows reads and writes from several threads without outside locking. It
     * rejects null keys and values, so a put with a null id or AppInfo throws
     * NullPointerException.
     */
    private ConcurrentHashMap<String, AppInfo> entries = new ConcurrentHashMap<>();
    /**
     * Read and written only inside the synchronized isLoaded and load, which guard it with this
     * object's monitor.
     */
    private boolean loaded;

    InMemoryEntryMap() {
    }

    @Override
    public final boolean containsKey(String name) {
        int i = callIndex + 69;
        callCounter = i % 128;
        if ((i % 2 == 0 ? '!' : 'V') != '!') {
            return this.entries.containsKey(name);
        }
        boolean containsKey = this.entries.containsKey(name);
        ((InMemoryEntryMap) null).superHashCode();
        return containsKey;
    }

    @Override
    public final AppInfo get(String name) {
        int i = callIndex + 83;
        callCounter = i % 128;
        AppInfo appInfo;
        if ((i % 2 == 0 ? 0 : 1) != 0) {
            appInfo = this.entries.get(name);
        } else {
            appInfo = this.entries.get(name);
            int length = ((Object[]) null).length;
        }
        int i2 = callCounter + 81;
        callIndex = i2 % 128;
        int i3 = i2 % 2;
        return appInfo;
    }

    @Override
    public final void put(String name, AppInfo appInfo) {
        int i = callCounter + 61;
        callIndex = i % 128;
        if ((i % 2 != 0 ? '\f' : 2) != 2) {
            this.entries.put(name, appInfo);
            int i2 = 31 / 0;
        } else {
            this.entries.put(name, appInfo);
        }
    }

    @Override
    public final void removeKey(String name) {
        int i = callCounter + 5;
        callIndex = i % 128;
        int i2 = i % 2;
        this.entries.remove(name);
        int i3 = callIndex + 75;
        callCounter = i3 % 128;
        int i4 = i3 % 2;
    }

    @Override
    public final List<String> keys() {
        // The list is a copy: later puts or removals do not change what the caller holds.
        ArrayList arrayList = new ArrayList(this.entries.keySet());
        int i = callIndex + 39;
        callCounter = i % 128;
        if (i % 2 != 0) {
            return arrayList;
        }
        ((InMemoryEntryMap) null).superHashCode();
        return arrayList;
    }

    @Override
    public final Collection<AppInfo> values() {
        // Copied into a new list for the same reason as keys, so the caller's collection stays
        // fixed.
        ArrayList arrayList = new ArrayList(this.entries.values());
        int i = callIndex + 99;
        callCounter = i % 128;
        int i2 = i % 2;
        return arrayList;
    }

    @Override
    public final synchronized boolean isLoaded() {
        int i = callCounter + 37;
        callIndex = i % 128;
        int i2 = i % 2;
        boolean z = this.loaded;
        int i3 = callCounter + 7;
        callIndex = i3 % 128;
        int i4 = i3 % 2;
        return z;
    }

    @Override
    public final synchronized void load(SQLiteDatabase database) {
        int i = callCounter + 31;
        callIndex = i % 128;
        Cursor rawQuery;
        if ((i % 2 != 0 ? 0 : 1) != 0) {
            rawQuery = database.rawQuery("SELECT * FROM b", null);
        } else {
            rawQuery = database.rawQuery("SELECT * FROM b", null);
            int i2 = 90 / 0;
        }
        try {
            // The cursor starts before the first row, so moveToNext visits each row once. An empty
            // table leaves the map empty but still marks it loaded.
            while (rawQuery.moveToNext()) {
                AppInfo appInfo = new AppInfo();
                appInfo.id = SecureDatabase.readBase64String(rawQuery, "b");
                appInfo.version = SecureDatabase.readString(rawQuery, "c");
                appInfo.name = SecureDatabase.readString(rawQuery, "d");
                appInfo.hostname = SecureDatabase.readString(rawQuery, "e");
                appInfo.port = SecureDatabase.readInt(rawQuery, "f");
                appInfo.esocketProtocolVersion = SecureDatabase.readInt(rawQuery, "g");
                // This goes through DatabaseEntryStore.cache, which fills this map only when this
                // instance is the one held in that static field. Column b supplies the key.
                DatabaseEntryStore.cache.put(appInfo.id, appInfo);
            }
            // The flag is set only after every row is read. If reading throws, it stays false, and
            // the next call loads again, putting the already-read rows once more under the same
            // ids.
            this.loaded = true;
        } finally {
            // The cursor is closed whether the loop finishes or throws.
            rawQuery.close();
        }
        int i4 = callIndex + 79;
        callCounter = i4 % 128;
        if ((i4 % 2 == 0 ? 'D' : 'O') != 'D') {
            return;
        }
        ((InMemoryEntryMap) null).superHashCode();
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
