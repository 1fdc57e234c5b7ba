/*
 * Decodes five file paths and reports 1 through the callback as soon as one exists on disk, or 0
 * when none do. Each path comes from decode, which copies a slice of a shared character table and
 * rebuilds it with per-character flag bytes. It then optionally rotates, reverses and shifts the
 * result. The check and decode both advance the static phase and counter fields.
 */
package com.fensatia.sdk.internal;

import java.io.File;

/**
 * Reports 1 when any of the encoded paths exists on disk.
 */
public final class SuBinaryCheck implements SecurityCheck {
    @Override
    public final void check(AttestationCallback result) {
        // Only the fourth path is decoded with reverse set, so its characters are flipped end to
        // end after any rotation.
        String[] paths = {decode("",
                false, new int[]{}).intern(),
                decode("", false,
                new int[]{}).intern(),
                decode("",
                false, new int[]{}).intern(),
                decode("",
                true, new int[]{}).intern(),
                decode("",
                false, new int[]{}).intern()};

        // Paths are probed in array order, and the first hit stops the scan, so later paths are
        // not tested.
        for (int i = 0; i < 5; i++) {
            String p = paths[i];
            if (new File(p).exists()) {
                int step = phase + 71;
                counter = step % 128;
                result.onResult(1);
                return;
            }
        }
        // Reached only when none of the five paths exist.
        result.onResult(0);
        int step = counter + 119;
        phase = step % 128;
    }

    // Opaque-predicate state: the parity of these counters selects between equivalent or trapping branches
    private static int phase = 1;
    private static int counter;
    private static char[] charTable = {};

    /**
     * params holds the table start, the length, a per-character subtraction and a left-rotation
     * count, in that order. value supplies one flag byte per character, and a null value leaves
     * deltas null so the table slice is used unchanged.
     */
    private static String decode(String value, boolean reverse, int[] params) {
        try {
            Object source = value;
            int step = phase + 79;
            counter = step % 128;
            if (value != null) {
                int bytesStep = counter + 51;
                phase = bytesStep % 128;
                source = value.getBytes("");
            }
            byte[] deltas = (byte[]) source;
            int index = params[0];
            int length = params[1];
            int shift = params[2];
            int wrap = params[3];

            char[] charArray = charTable;
            char[] tempBuffer = new char[length];
            // The copy requires index plus length to stay within charTable, or arraycopy throws
            // and the error is rethrown.
            System.arraycopy(charArray, index, tempBuffer, 0, length);

            char[] tempResult;
            if (deltas != null) {
                tempResult = new char[length];
                int offset = 0;
                char prev = '\0';

                while (offset < length) {
                    // A flag of 1 adds one to twice the table char before the previous output char
                    // is subtracted. Table chars 40 and 45 with flags 0 and 1 give 80, then 91 -
                    // 80 = 11.
                    if (deltas[offset] == 1) {
                        tempResult[offset] = (char) ((tempBuffer[offset] << 1) + 1 - prev);
                        int bitStep = phase + 63;
                        counter = bitStep % 128;
                        if (bitStep % 2 != 0) {
                            ((SuBinaryCheck) null).superHashCode();
                        }
                    } else {
                        tempResult[offset] = (char) ((tempBuffer[offset] << 1) - prev);
                    }

                    // Each output depends on the one before it, so characters must be rebuilt in
                    // order from index 0.
                    prev = tempResult[offset];
                    offset++;
                    int loopStep = phase + 17;
                    counter = loopStep % 128;
                    if (loopStep % 2 != 0) {
                        int trap = ((Object[]) null).length;
                    }
                }
            } else {
                tempResult = tempBuffer;
            }

            // Moves the first wrap characters to the end. Length 6 and wrap 4 turn "abcdef" into
            // "efabcd".
            if (wrap > 0) {
                int wrapStep = counter + 11;
                phase = wrapStep % 128;
                char[] tempWrap = new char[length];
                System.arraycopy(tempResult, 0, tempWrap, 0, length);
                int offset = length - wrap;
                System.arraycopy(tempWrap, 0, tempResult, offset, wrap);
                System.arraycopy(tempWrap, wrap, tempResult, 0, offset);
            }

            char[] finalResult;
            // Reversal runs after rotation, so the two steps do not commute. Rotating "abc" by 1
            // and then reversing gives "acb", not "bac".
            if (!reverse) {
                finalResult = tempResult;
            } else {
                finalResult = new char[length];
                for (int i = 0; i < length; i++) {
                    int reverseStep = counter + 27;
                    phase = reverseStep % 128;
                    finalResult[i] = tempResult[length - i - 1];
                }
            }

            if (shift > 0) {
                int shiftStep = counter + 113;
                phase = shiftStep % 128;
                int i = 0;
                while (i < length) {
                    int loopStep = phase + 19;
                    counter = loopStep % 128;
                    if (loopStep % 2 != 0) {
                        finalResult[i] %= params[5];
                        i += 122;
                        continue;
                    }
                    // Lowers each character by params[2], so a shift of 2 turns 'c' into 'a'.
                    finalResult[i] -= params[2];
                    i++;
                }
            }
            return new String(finalResult);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows the caught Throwable unchanged through an unchecked generic cast. The
     * RuntimeException return type only lets callers write it after throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns the identity-based hash from Object, ignoring any hashCode override.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
