/*
 * Checks two internal helpers. A long written by SecureDatabase.putLong is stored as bytes and
 * read back by readLong through a cursor. CommandRunner.runCommand must finish a command that
 * floods standard error and return only its standard output lines.
 */
package com.fensatia.sdk.internal;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.MatrixCursor;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoredValuesAndCommandsTest {
    @Test
    public void aStoredLongReadsBack() {
        ContentValues values = new ContentValues();
        SecureDatabase.putLong(values, "ttl", 86_400_000L);
        MatrixCursor row = new MatrixCursor(new String[]{"ttl"});
        // The column holds the byte array that putLong stored, as a database row would.
        row.addRow(new Object[]{values.getAsByteArray("ttl")});
        row.moveToFirst();
        assertEquals(86_400_000L, SecureDatabase.readLong(row, "ttl"));
    }

    @Test
    public void aCommandThatWritesMuchToStandardErrorStillEnds() throws Exception {
        // About one megabyte goes to standard error; a child whose stderr pipe is not drained
        // blocks once the pipe is full, so the 30 second limit turns a hang into a failure.
        assertEquals(Collections.singletonList("done"), CompletableFuture.supplyAsync(() -> CommandRunner.runCommand(
                new String[]{"sh", "-c", "head -c 1000000 /dev/zero >&2; echo done"})).get(30, TimeUnit.SECONDS));
    }
}
