/*
 * Runs a shell command through CommandRunner and compares the first output line against two
 * decoded constants. It reports 1 through the callback on a match and 0 otherwise, and it also
 * reports 0 on API levels below 21 without running anything. Every constant, the command included,
 * comes from decode, which rebuilds characters from a shared static table using per-call
 * parameters. The check and decode both advance the static phase and counter fields.
 */
package com.fensatia.sdk.internal;

import android.os.Build;

import java.util.ArrayList;

/**
 * Reports 1 when the first line of command output matches one of two encoded values.
 */
public final class BuildTagsCheck implements SecurityCheck {
    @Override
    public final void check(AttestationCallback result) {
        if (Build.VERSION.SDK_INT < 21) {
            result.onResult(0);
            return;
        }
        ArrayList<String> lines = CommandRunner.runCommand(new String[]{decode("",
                false, new int[]{}).intern()});
        // An empty command result is treated as an empty line, which avoids an index error on
        // get(0).
        String output = lines.isEmpty() ? "" : lines.get(0);
        int match = -1;
        // The hash comparison is a cheap filter before equals. A line whose hash matches but whose
        // text differs leaves match at -1, so it reports 0.
        int hashCode = output.hashCode();
        if (hashCode != 335584924) {
            if (hashCode == 1475846847 && output.equals(decode("", false,
                    new int[]{}).intern())) {
                int step = phase + 3;
                counter = step % 128;
                match = 0;
            }
        } else if (output.equals(decode("", false, new int[]{}).intern())) {
            match = 1;
        }
        // Both constants lead to the same result of 1. Only the untouched value -1 reports 0.
        if (match != 0 && match != 1) {
            result.onResult(0);
            return;
        }
        result.onResult(1);
        int endStep = phase + 47;
        counter = endStep % 128;
    }

    // Opaque-predicate state: the parity of these counters selects between equivalent or trapping branches
    private static int phase;
    private static int counter = 1;
    private static char[] charTable = {};

    /**
     * Takes length characters of charTable starting at params[0]. params[1] is the length,
     * params[2] an amount subtracted from each character and params[3] a left-rotation count, and
     * reverse flips the order. A null value skips the per-character rebuild and uses the table
     * slice as it is. Any failure surfaces through sneakyThrow with its original type.
     */
    private static String decode(String value, boolean reverse, int[] params) {
        try {
            byte[] bits = (byte[]) (value != null ? value.getBytes("") : value);
            int index = params[0];
            int length = params[1];
            int shift = params[2];
            int wrap = params[3];

            char[] charArray = charTable;
            char[] tempBuffer = new char[length];
            System.arraycopy(charArray, index, tempBuffer, 0, length);

            char[] decoded;
            if (bits != null) {
                decoded = new char[length];
                int i = 0;
                char prev = '\0';
                while (i < length) {
                    // Each output char is twice the table char, plus the flag bit, minus the
                    // previous output char. For table chars 50 and 60 with bits 1 and 0, this
                    // gives 101 and then 120 - 101 = 19.
                    if (bits[i] == 1) {
                        decoded[i] = (char) ((tempBuffer[i] << 1) + 1 - prev);
                    } else {
                        decoded[i] = (char) ((tempBuffer[i] << 1) - prev);
                    }
                    prev = decoded[i];
                    i++;
                    int loopStep = phase + 107;
                    counter = loopStep % 128;
                    if (loopStep % 2 == 0) {
                        int trap = 15 / 0;
                    }
                }
            } else {
                decoded = tempBuffer;
            }

            // Rotates left by wrap. With length 5 and wrap 2, "abcde" becomes "cdeab".
            if (wrap > 0) {
                char[] tempWrap = new char[length];
                System.arraycopy(decoded, 0, tempWrap, 0, length);
                int offset = length - wrap;
                System.arraycopy(tempWrap, 0, decoded, offset, wrap);
                System.arraycopy(tempWrap, wrap, decoded, 0, offset);
            }

            char[] ordered;
            if (reverse) {
                int step = counter + 65;
                phase = step % 128;
                ordered = new char[length];
                for (int i = 0; i < length; i++) {
                    ordered[i] = decoded[length - i - 1];
                }
                int afterStep = phase + 105;
                counter = afterStep % 128;
            } else {
                ordered = decoded;
            }

            // Subtracts the same amount from every character, so a shift of 3 turns 'd' into 'a'.
            if (shift > 0) {
                for (int i = 0; i < length; i++) {
                    ordered[i] -= params[2];
                }
            }
            return new String(ordered);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows any Throwable, checked or not, without a throws clause by casting it to the
     * inferred type parameter. The declared RuntimeException return lets callers write throw
     * sneakyThrow(...), so the compiler treats the branch as ending there.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
