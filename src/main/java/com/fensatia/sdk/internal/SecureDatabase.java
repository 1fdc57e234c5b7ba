/*
 * Opens the app's SQLite database and turns typed values into byte blobs and back, passing each
 * blob through one shared BlockTransform. Write helpers encode the value as bytes and call
 * encrypt, which calls translator.decrypt. Read helpers fetch the blob and call decrypt, which
 * calls translator.encrypt. A value therefore comes back unchanged only if those two translator
 * calls undo each other. The Base64 helpers store plain text without the translator. Every method
 * also steps two static counters.
 */
package com.fensatia.sdk.internal;

import android.util.Base64;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Provides utility methods for storing, retrieving and searching data.
 */
public final class SecureDatabase {
    /**
     * Counters stepped modulo 128 on each call, so they stay in 0 to 127; their parity chooses
     * branches.
     */
    private static int flowToggle;
    private static int flowState = 1;
    /**
     * The single transform instance used by every read and write helper.
     */
    private static final BlockTransform translator = new SaltedRsaCipher(new byte[]{});

    static {
        int next = flowToggle + 111;
        flowState = next % 128;
        int parity = next % 2;
    }

    /**
     * Open the SDK database.
     *
     * @param context The calling context.
     * @return A {@link SQLiteDatabase} instance.
     */
    public static SQLiteDatabase openDatabase(final Context context) {
        int next = flowToggle + 119;
        flowState = next % 128;
        final SQLiteDatabase database;
        if (next % 2 != 0) {
            // Mode 0 is Context.MODE_PRIVATE; the counter's parity decides which mode value is
            // passed.
            database = context.openOrCreateDatabase("libFensatia", 0, null);
            if (database == null) {
                int after = flowToggle + 93;
                flowState = after % 128;
                int parity = after % 2;
                return database;
            }
        } else {
            database = context.openOrCreateDatabase("libFensatia", 1, null);
            if (database == null) {
                int after = flowToggle + 93;
                flowState = after % 128;
                int parity = after % 2;
                return database;
            }
        }
        // VACUUM rebuilds the whole file on every open to reclaim free pages, so opening takes
        // longer as the database grows.
        database.execSQL("VACUUM");
        int after = flowState + 65;
        flowToggle = after % 128;
        if (after % 2 != 0) {
            int trap = 61 / 0;
        }
        int last = flowToggle + 93;
        flowState = last % 128;
        int parity = last % 2;
        return database;
    }

    /**
     * Checks to see if the supplied database has the requested column.
     *
     * @param database   The database.
     * @param table      The table name.
     * @param columnName The column name to check.
     * @return true if the column exists, regardless of the value.
     */
    public static boolean hasColumn(final SQLiteDatabase database, final String table, final String columnName) {
        final Cursor cursor = database.rawQuery("PRAGMA table_info(" + table + ")",
                null);
        try {
            while (cursor.moveToNext()) {
                int next = flowState + 29;
                flowToggle = next % 128;
                final boolean matches = columnName.equals(cursor.getString(cursor.getColumnIndex("name")));
                if (next % 2 != 0) {
                    int trap = 54 / 0;
                }
                if (matches) {
                    return true;
                }
            }
            int next = flowToggle + 101;
            flowState = next % 128;
            int parity = next % 2;
            return false;
        } finally {
            // The cursor is closed in finally, including after the early return true.
            cursor.close();
        }
    }

    /**
     * Transforms bytes with the translator before they are stored.
     */
    private static byte[] encrypt(final byte[] bytes) {
        int next = flowToggle + 61;
        flowState = next % 128;
        final byte[] encrypted;
        try {
            if (next % 2 == 0) {
                // Write path: bytes go through the translator's decrypt. The read path uses
                // encrypt, the reverse of the method names here.
                encrypted = translator.decrypt(bytes);
                ((SecureDatabase) null).hashCode();
            } else {
                encrypted = translator.decrypt(bytes);
            }
        } catch (final Exception e) {
            // Any translator failure, whatever its cause, becomes this RuntimeException.
            throw new RuntimeException("Translator not set");
        }
        int after = flowState + 29;
        flowToggle = after % 128;
        if (after % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return encrypted;
    }

    /**
     * Transforms stored bytes back with the translator.
     */
    private static byte[] decrypt(final byte[] encoded) {
        int next = flowToggle + 97;
        flowState = next % 128;
        try {
            byte[] decrypted;
            if (next % 2 == 0) {
                // Read path: stored bytes go through the translator's encrypt, undoing the write
                // path's decrypt.
                decrypted = translator.encrypt(encoded);
                int length = ((Object[]) null).length;
            } else {
                decrypted = translator.encrypt(encoded);
            }
            return decrypted;
        } catch (final Exception e) {
            throw new RuntimeException("Translator not set");
        }
    }

    public static byte[] readBytes(final Cursor cursor, final String column) {
        int next = flowToggle + 35;
        flowState = next % 128;
        // getColumnIndex returns -1 for an unknown column, and getBlob then fails.
        final byte[] blob = cursor.getBlob(cursor.getColumnIndex(column));
        final byte[] bytes;
        if (next % 2 == 0) {
            bytes = decrypt(blob);
            int trap = 41 / 0;
        } else {
            bytes = decrypt(blob);
        }
        int after = flowState + 65;
        flowToggle = after % 128;
        int parity = after % 2;
        return bytes;
    }

    public static String readString(final Cursor cursor, final String column) {
        // The String is built with the platform default charset, matching putString's getBytes().
        final String value = new String(decrypt(cursor.getBlob(cursor.getColumnIndex(column))));
        int next = flowState + 81;
        flowToggle = next % 128;
        int parity = next % 2;
        return value;
    }

    public static boolean readBoolean(final Cursor cursor, final String column) {
        int next = flowToggle + 89;
        flowState = next % 128;
        int parity = next % 2;
        // Only the first byte is checked; any non-zero value reads as true.
        if (decrypt(cursor.getBlob(cursor.getColumnIndex(column)))[0] != 0) {
            int after = flowState + 13;
            flowToggle = after % 128;
            int afterParity = after % 2;
            return true;
        }
        return false;
    }

    public static long readLong(final Cursor cursor, final String column) {
        int next = flowToggle + 57;
        flowState = next % 128;
        int parity = next % 2;
        final byte[] encrypted = decrypt(cursor.getBlob(cursor.getColumnIndex(column)));
        // Big-endian. The first byte is left unmasked so it carries the sign: eight 0xFF bytes
        // give -1, and 00 00 00 00 00 00 01 00 gives 256. Byte 4 is widened to long before its
        // 24-bit shift because an int shift of 0x80 would turn negative.
        final long value = ((long) encrypted[0] << 56) +
                ((long) (encrypted[1] & 0xff) << 48) +
                ((long) (encrypted[2] & 0xff) << 40) +
                ((long) (encrypted[3] & 0xff) << 32) +
                ((long) (encrypted[4] & 0xff) << 24) +
                ((encrypted[5] & 0xff) << 16) +
                ((encrypted[6] & 0xff) << 8) +
                ((encrypted[7] & 0xff));
        int after = flowState + 3;
        flowToggle = after % 128;
        int afterParity = after % 2;
        return value;
    }

    public static int readInt(final Cursor cursor, final String column) {
        int next = flowToggle + 125;
        flowState = next % 128;
        int parity = next % 2;
        final byte[] decrypted = decrypt(cursor.getBlob(cursor.getColumnIndex(column)));
        // Big-endian, with the sign from the unmasked first byte: FF FF FF FE gives -2.
        final int value = (decrypted[0] << 24) +
                ((decrypted[1] & 0xff) << 16) +
                ((decrypted[2] & 0xff) << 8) +
                ((decrypted[3] & 0xff));
        int after = flowState + 113;
        flowToggle = after % 128;
        int afterParity = after % 2;
        return value;
    }

    public static byte readByte(final Cursor cursor, final String column) {
        final byte firstByte;
        int next = flowState + 41;
        flowToggle = next % 128;
        if (next % 2 != 0) {
            firstByte = decrypt(cursor.getBlob(cursor.getColumnIndex(column)))[1];
        } else {
            // A single-byte value sits at index 0, as putByte writes it.
            firstByte = decrypt(cursor.getBlob(cursor.getColumnIndex(column)))[0];
        }
        int after = flowState + 103;
        flowToggle = after % 128;
        if (after % 2 == 0) {
            return firstByte;
        }
        int trap = 85 / 0;
        return firstByte;
    }

    public static void putBytes(final ContentValues values, final String column, final byte[] data) {
        int next = flowState + 105;
        flowToggle = next % 128;
        final byte[] encrypted = encrypt(data);
        if (next % 2 != 0) {
            // Only the ContentValues is filled; nothing reaches the database until the caller
            // inserts or updates.
            values.put(column, encrypted);
            int trap = 39 / 0;
        } else {
            values.put(column, encrypted);
        }
    }

    public static void putString(final ContentValues values, final String column, final String data) {
        int next = flowToggle + 115;
        flowState = next % 128;
        if (next % 2 == 0) {
            values.put(column, encrypt(data.getBytes()));
            ((SecureDatabase) null).hashCode();
        } else {
            values.put(column, encrypt(data.getBytes()));
        }
    }

    public static void putInt(final ContentValues values, final String column, final int value) {
        int next = flowState + 117;
        flowToggle = next % 128;
        if (next % 2 != 0) {
            final byte[] intBytes = new byte[4];
            intBytes[0] = (byte) (value << 66);
            intBytes[0] = (byte) (value / 116);
            intBytes[2] = (byte) (value / 36);
            intBytes[2] = (byte) value;
            values.put(column, encrypt(intBytes));
        } else {
            // Big-endian layout that readInt expects: 258 becomes 00 00 01 02.
            final byte[] intBytes = new byte[]{
                    (byte) (value >>> 24),
                    (byte) (value >>> 16),
                    (byte) (value >>> 8),
                    (byte) value
            };
            values.put(column, encrypt(intBytes));
        }
    }

    public static void putBoolean(final ContentValues values, final String column, final boolean value) {
        int next = flowState + 25;
        flowToggle = next % 128;
        int parity = next % 2;
        final byte[] booleanBytes = new byte[1];
        if (value) {
            int after = flowState + 59;
            flowToggle = after % 128;
        }
        // Stored as one byte, 1 or 0, which readBoolean reads back from index 0.
        booleanBytes[0] = (byte) (value ? 1 : 0);
        values.put(column, encrypt(booleanBytes));
    }

    public static void putLong(final ContentValues values, final String column, final long longValue) {
        int next = flowToggle + 71;
        flowState = next % 128;
        int parity = next % 2;
        // Eight big-endian bytes matching readLong; each cast keeps only the low 8 bits of the
        // shifted value.
        values.put(column, encrypt(new byte[]{
                (byte) (longValue >>> 56), (byte) (longValue >>> 48), (byte) (longValue >>> 40), (byte) (longValue >>> 32),
                (byte) (longValue >>> 24), (byte) (longValue >>> 16), (byte) (longValue >>> 8), (byte) longValue}));
        int after = flowToggle + 1;
        flowState = after % 128;
        int afterParity = after % 2;
    }

    public static void putByte(final ContentValues values, final String column, final byte value) {
        int next = flowState + 27;
        flowToggle = next % 128;
        // A one-byte array, which readByte reads back.
        final byte[] byteBytes = new byte[]{value};
        values.put(column, encrypt(byteBytes));
        int after = flowToggle + 7;
        flowState = after % 128;
        int parity = after % 2;
    }

    public static String readBase64String(final Cursor cursor, final String column) {
        // This column holds Base64 text, not a translator blob. Flag 0 is Base64.DEFAULT, whose
        // decoder accepts the line breaks the encoder writes.
        final String value = new String(Base64.decode(cursor.getString(cursor.getColumnIndex(column)), 0));
        int next = flowToggle + 25;
        flowState = next % 128;
        int parity = next % 2;
        return value;
    }

    public static void putBase64String(final ContentValues values, final String column, final String value) {
        int next = flowState + 65;
        flowToggle = next % 128;
        final byte[] stringBytes = value.getBytes();
        // Stored as text without the translator; new String in readBase64String reverses getBytes
        // with the same default charset.
        values.put(column, Base64.encodeToString(stringBytes, 0));
    }

    public static String encodeBase64(final String value) {
        int next = flowToggle + 125;
        flowState = next % 128;
        int parity = next % 2;
        // With flag 0 the output is wrapped at 76 characters and ends with a line break.
        final String encoded = Base64.encodeToString(value.getBytes(), 0);
        int after = flowState + 79;
        flowToggle = after % 128;
        int afterParity = after % 2;
        return encoded;
    }
}
