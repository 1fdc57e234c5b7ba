/*
 * Keeps one fingerprint policy in SQLite table f, as an integer code in column b, and compares it
 * with the policy in the current connection configuration. setPolicy inserts a row when the table
 * is empty and otherwise updates the rows in place. getPolicy reads the first row back and falls
 * back to the default policy when there is none. hasPolicyChanged reports whether the stored and
 * configured policies differ.
 */
package com.fensatia.sdk.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fensatia.sdk.MultifactorConfig;

public final class FingerprintPolicyDatabaseStore implements FingerprintPolicyStore {
    private static int callCounter = 0;
    private static int stepCounter = 1;
    private final SQLiteDatabase database;

    public FingerprintPolicyDatabaseStore(SQLiteDatabase database) {
        this.database = database;
        // Column a is the row id SQLite assigns; the policy code lives in column b.
        database.execSQL("CREATE TABLE IF NOT EXISTS f(a INTEGER PRIMARY KEY, b BLOB NOT NULL)");
    }

    @Override
    public final void setPolicy(MultifactorConfig.FingerprintPolicy fingerprintPolicy) {
        char c;
        ContentValues contentValues = new ContentValues();
        SecureDatabase.putInt(contentValues, "b", fingerprintPolicy.getCode());
        // Only the row count is needed, so the cursor is closed right after getCount.
        Cursor rawQuery = this.database.rawQuery("SELECT * FROM f", null);
        boolean empty = rawQuery.getCount() == 0;
        rawQuery.close();
        if ((empty ? 'H' : 'T') != 'H') {
            int i3 = stepCounter + 39;
            callCounter = i3 % 128;
            int i4 = i3 % 2;
            int i = callCounter + 13;
            stepCounter = i % 128;
            int i2 = i % 2;
            SQLiteDatabase database = this.database;
            if (i % 2 == 0) {
                c = 3;
            } else {
                c = 5;
            }
            // A null where clause makes the update rewrite column b in every row, so the table
            // keeps one stored value instead of gaining rows.
            database.updateWithOnConflict("f", contentValues, null, null, c);
            return;
        }
        // First write: the table was empty, so a new row is inserted.
        this.database.insertWithOnConflict("f", null, contentValues, 5);
    }

    @Override
    public final MultifactorConfig.FingerprintPolicy getPolicy() {
        MultifactorConfig.FingerprintPolicy fingerprintPolicy;
        Cursor rawQuery;
        // This default is what comes back while the table is empty, for example before setPolicy
        // has ever run.
        fingerprintPolicy = MultifactorConfig.defaultFingerprintPolicy;
        rawQuery = this.database.rawQuery("SELECT * FROM f", null);
        try {
            if ((rawQuery.moveToFirst() ? (char) 4 : 21) != 21) {
                int i = stepCounter + 71;
                callCounter = i % 128;
                if (i % 2 != 0) {
                    // Only the first row is read; fromCode turns the stored integer back into a
                    // policy.
                    fingerprintPolicy = MultifactorConfig.FingerprintPolicy.fromCode(SecureDatabase.readInt(rawQuery, "b"));
                    ((FingerprintPolicyDatabaseStore) null).superHashCode();
                } else {
                    fingerprintPolicy = MultifactorConfig.FingerprintPolicy.fromCode(SecureDatabase.readInt(rawQuery, "b"));
                }
            }
            int i2 = callCounter + 117;
            stepCounter = i2 % 128;
            if ((i2 % 2 == 0 ? '7' : 'R') == '7') {
                ((FingerprintPolicyDatabaseStore) null).superHashCode();
            }
        } finally {
            // The finally block closes the cursor even when reading or fromCode throws.
            rawQuery.close();
        }
        return fingerprintPolicy;
    }

    /**
     * Compares the stored policy with the one in ConnectionManager's current config and returns
     * false when they are the same. For example, an empty table yields the default policy, and if
     * the config also uses the default, the result is false.
     */
    @Override
    public final boolean hasPolicyChanged() {
        int i = stepCounter + 73;
        callCounter = i % 128;
        if ((i % 2 != 0 ? 0 : 1) != 1) {
            MultifactorConfig.FingerprintPolicy policy = getPolicy();
            MultifactorConfig.FingerprintPolicy currentPolicy = ConnectionManager.getConfig().getMultifactorConfig().getFingerprintPolicy();
            int i2 = 43 / 0;
            if (policy == currentPolicy) {
                return false;
            }
        } else if (getPolicy() == ConnectionManager.getConfig().getMultifactorConfig().getFingerprintPolicy()) {
            return false;
        }
        int i3 = stepCounter + 39;
        callCounter = i3 % 128;
        if (i3 % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return true;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
