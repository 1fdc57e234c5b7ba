/*
 * Runs a decoded command and scans its output lines. It reports 1 when a line contains one of two
 * decoded names together with a decoded marker, and 0 once every line has been checked without
 * such a pair. The names, the marker and the command all come from decode, a keyed XOR over
 * characters. The check and decode both advance the static phase and counter fields.
 */
package com.fensatia.sdk.internal;

import java.util.Iterator;

/**
 * Reports 1 when a line of command output contains one of the encoded names together with the encoded marker.
 */
public final class SuspiciousNameCheck implements SecurityCheck {

    @Override
    public final void check(AttestationCallback result) {
        String[] names = {decode("").intern(),
                decode("").intern()};
        Iterator<String> iterator = CommandRunner.runCommand(new String[]{decode("")
                .intern()}).iterator();
        while (iterator.hasNext()) {
            int step = phase + 19;
            counter = step % 128;
            String line;
            int i;
            // An odd step starts at the second name, so that line is tested only against it.
            if (step % 2 != 0) {
                line = iterator.next();
                i = 1;
            } else {
                line = iterator.next();
                i = 0;
            }
            for (; i < 2; i++) {
                int loopStep = phase + 119;
                counter = loopStep % 128;
                // Both conditions must hold on the same line. The marker is decoded again for
                // every test rather than once per check.
                if (line.contains(names[i]) && line.contains(decode("").intern())) {
                    int hitStep = counter + 23;
                    phase = hitStep % 128;
                    // Both parities report 1 and stop scanning.
                    if (hitStep % 2 == 0) {
                        result.onResult(1);
                        return;
                    }
                    result.onResult(1);
                    return;
                }
            }
        }
        // Also reached when the command produces no lines at all.
        result.onResult(0);
    }

    // Opaque-predicate state: the parity of these counters selects between equivalent or trapping branches
    private static int counter;
    private static int phase = 1;
    private static long xorKey = -4164535468678065186L;

    /**
     * The first character of value is the key and is not emitted, so the result is one character
     * shorter than the input. Each later char at position i is XORed with i times the key and with
     * xorKey, keeping the low 16 bits.
     */
    private static String decode(String value) {
        Object source = value;
        int step = counter + 5;
        phase = step % 128;
        convert:
        {
            if (step % 2 == 0) {
                int trap = 27 / 0;
                if (value == null) {
                    break convert;
                }
            } else if (value == null) {
                break convert;
            }
            int convertStep = counter + 63;
            phase = convertStep % 128;
            if (convertStep % 2 == 0) {
                source = value.toCharArray();
                int trap = 6 / 0;
            } else {
                source = value.toCharArray();
            }
        }

        char[] charArray1 = (char[]) source;
        char key = charArray1[0];
        char[] decodedChars = new char[charArray1.length - 1];
        for (int i = 1; i < charArray1.length; i++) {
            decodedChars[i - 1] = (char) (charArray1[i] ^ ((i * key) ^ xorKey));
            int loopStep = counter + 11;
            phase = loopStep % 128;
        }
        return new String(decodedChars);
    }
}
