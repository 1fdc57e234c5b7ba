/*
 * Moves every record from one key record store into another. KeySnapshot is a KeyRecordStore that
 * can list its record aliases. copyEntries opens the source as a snapshot and the target as a
 * plain store, copies each alias with get and put, and clears the source at the end.
 */
package com.fensatia.sdk.internal;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class EntryCopier {
    private static int lastSlot = 0;
    private static int nextSlot = 1;

    static final class KeySnapshot extends KeyRecordStore {
        private static int lastSlot = 0;
        private static int nextSlot = 1;

        KeySnapshot(ManagedRecordStoreConfig managedRecordStoreConfig) throws EntryException {
            super(managedRecordStoreConfig);
        }

        final Set<Alias> collectKeys() {
            // The aliases are gathered into a separate set, so the copy loop walks a fixed list
            // rather than the live record map.
            Set<Alias> hashSet = new HashSet<>();
            Iterator it = this.records.keySet().iterator();
            while (it.hasNext()) {
                int i = lastSlot + 63;
                nextSlot = i % 128;
                int i1 = i % 2;
                hashSet.add((Alias) it.next());
                int i2 = lastSlot + 109;
                nextSlot = i2 % 128;
                if (i2 % 2 == 0) {
                    int length = ((Object[]) null).length;
                }
            }
            return hashSet;
        }
    }

    // Copies every entry of the source store into the target store, then clears the source.
    // Failures are ignored.
    public static void copyEntries(ManagedRecordStoreConfig source, ManagedRecordStoreConfig target) {
        KeySnapshot snapshot;
        KeyRecordStore destination;
        Iterator<Alias> iterator;
        try {
            snapshot = new KeySnapshot(source);
            destination = new KeyRecordStore(target);
            iterator = snapshot.collectKeys().iterator();
        } catch (EntryException e) {
            return;
        }
        // If any get or put fails, the loop stops and clear is skipped. Entries copied so far
        // remain in the target, and the source still holds everything.
        try {
            while (iterator.hasNext()) {
                Alias alias = iterator.next();
                destination.put(alias, snapshot.get(alias));
                int i = lastSlot + 73;
                nextSlot = i % 128;
                int i1 = i % 2;
            }
            // Clearing happens only after every alias has been written to the target.
            snapshot.clear();
        } catch (IOException | EntryException e) {
            return;
        }
        int i = lastSlot + 3;
        nextSlot = i % 128;
        int i1 = i % 2;
    }
}
