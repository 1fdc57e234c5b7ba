/*
 * Reports through an AttestationCallback whether the device's build tags contain one particular
 * string. It passes 1 when they do, and 0 otherwise, including when Build.TAGS is null. That
 * string is not stored as a literal: decryptString rebuilds it at run time from the static
 * byteTable and fixed offsets. The static counters cursor and lastCursor are shared by check and
 * decryptString, and both methods update them on every call.
 */
package com.fensatia.sdk.internal;

import android.os.Build;

/**
 * This class is responsible for performing security checks on the device.
 */
final public class DeviceSecurityCheck implements SecurityCheck {

    @Override
    public void check(AttestationCallback callback) {
        int i = cursor + 121;
        lastCursor = i % 128;
        int i1 = i % 2;
        // The && short-circuits, so decryptString runs only when Build.TAGS is non-null.
        if (Build.TAGS != null && Build.TAGS.contains(decryptString(1237376036, 421855541, (short) 0, (byte) 0, -66).intern())) {
            callback.onResult(1);
            int i3 = lastCursor + 1;
            cursor = i3 % 128;
            if (i3 % 2 == 0) {
                int length = ((Object[]) null).length;
            }
        } else {
            callback.onResult(0);
        }
    }

    private static short[] shortTable = null;
    private static byte[] byteTable = new byte[]{-6, 20, -6, 62, -71, 1, 14, -15, 0};
    /**
     * Added to startIndex when indexing the tables; with check's startIndex of 1237376036 the sum
     * is 0.
     */
    private static int keyOffset = -1237376036;
    private static int cursor = 1;
    private static int lastCursor;
    private static int keyShift = 75;
    /**
     * Added to baseChar to give the first character of the result.
     */
    private static int charOffset = -421855425;

    /**
     * Builds a string of count characters. The first character is baseChar plus charOffset. Each
     * later character is the previous one plus a table byte, offset by keyVal and XORed with
     * keyShift2, as pos walks down through the table.
     */
    private static String decryptString(int startIndex, int baseChar, short keyVal, byte keyShift2, int length) {
        StringBuilder builder = new StringBuilder();
        // With check's arguments, count is -66 + 75 = 9. That is not -1, so the count is not read
        // from the table.
        int count = length + keyShift;
        int index = 1;
        boolean fromTable;
        if (count != -1) {
            fromTable = false;
        } else {
            int i = cursor + 119;
            lastCursor = i % 128;
            if (i % 2 != 0) {
                int unused = ((Object[]) null).length;
            }
            fromTable = true;
        }
        // The character count is read from the table
        if (fromTable) {
            int i = lastCursor + 111;
            cursor = i % 128;
            if (i % 2 == 0) {
                byte[] table = byteTable;
                int unused = ((Object[]) null).length;
                if (table != null) {
                    // When the count does come from the table, it is the byte at keyOffset +
                    // startIndex plus keyShift, narrowed to a byte.
                    count = (byte) (byteTable[keyOffset + startIndex] + keyShift);
                } else {
                    count = (short) (shortTable[keyOffset + startIndex] + keyShift);
                }
            } else if (byteTable != null) {
                count = (byte) (byteTable[keyOffset + startIndex] + keyShift);
            } else {
                count = (short) (shortTable[keyOffset + startIndex] + keyShift);
            }
        }
        // A zero or negative count returns an empty string.
        if (count > 0) {
            int i = cursor + 109;
            lastCursor = i % 128;
            int i2 = i % 2;
            // For check's call, pos starts at 1237376036 + 9 - 2 - 1237376036 = 7, the last index
            // of byteTable. It drops by one for each later character.
            int pos = startIndex + count - 2 + keyOffset + (fromTable ? 1 : 0);
            // The first character needs no table byte, so the table supplies only the remaining
            // count - 1 characters.
            char c = (char) (baseChar + charOffset);
            builder.append(c);
            while (index < count) {
                byte[] bytes = byteTable;
                int next;
                if (bytes != null) {
                    int j = cursor + 95;
                    lastCursor = j % 128;
                    int value;
                    if (j % 2 != 0) {
                        next = pos + 54;
                        value = c / ((byte) (bytes[pos] >>> keyVal) << keyShift2);
                    } else {
                        next = pos - 1;
                        value = c + ((byte) (bytes[pos] + keyVal) ^ keyShift2);
                    }
                    c = (char) value;
                } else {
                    short[] shorts = shortTable;
                    next = pos - 1;
                    c += (short) (shorts[pos] + keyVal) ^ keyShift2;
                    int j = lastCursor + 63;
                    cursor = j % 128;
                }
                pos = next;
                builder.append(c);
                index++;
                int j = cursor + 45;
                lastCursor = j % 128;
                if (j % 2 != 0) {
                    int unused = ((Object[]) null).length;
                }
            }
        }
        return builder.toString();
    }
}
