/*
 * Builds two decoded file names and thirteen decoded directory prefixes, then probes the disk for
 * each prefix joined to each name. It reports 1 on the first file that exists and 0 once every
 * combination misses. Every string comes from decode, which XORs consecutive slices of one shared
 * encoded array with a position-dependent key.
 */
package com.fensatia.sdk.internal;

import java.io.File;

/**
 * Reports 1 when any combination of an encoded directory and an encoded file name exists on disk.
 */
public final class RootFileCheck implements SecurityCheck {
    @Override
    public final void check(AttestationCallback result) {
        // The start offsets chain so that each call reads the slice right after the previous one:
        // 0 plus length 2 gives 2, plus length 3 gives 5, plus 8 gives 13, and so on up to 164
        // plus 12.
        String[] binaries = {decode('\uccc8', 2, 0).intern(), decode('\0', 3, 2).intern()};
        String[] paths = {decode('\0', 8, 5).intern(), decode('\u7bd9', 6, 13).intern(), decode('\0', 12, 19).intern(),
                decode('\0', 17, 31).intern(), decode('\0', 13, 48).intern(), decode('\ua13c', 17, 61).intern(),
                decode('\uacfd', 16, 78).intern(), decode('\0', 16, 94).intern(), decode('\u7549', 13, 110).intern(),
                decode('\0', 12, 123).intern(), decode('\u49df', 8, 135).intern(), decode('\u41a0', 21, 143).intern(),
                decode('\0', 12, 164).intern()};

        int binaryIndex = 0;
        while (binaryIndex < 2) {
            int step = counter + 105;
            phase = step % 128;
            String bin;
            int pathIndex;
            // An even step skips the first path
            if (step % 2 != 0) {
                bin = binaries[binaryIndex];
                pathIndex = 0;
            } else {
                bin = binaries[binaryIndex];
                pathIndex = 1;
            }
            // The bound of 13 matches the number of prefixes built above.
            for (; pathIndex < 13; pathIndex++) {
                String path = paths[pathIndex];
                // The prefix and name are concatenated with no separator added, so any separator
                // must be part of the decoded prefix.
                if (new File(path + bin).exists()) {
                    result.onResult(1);
                    return;
                }
            }
            binaryIndex++;
            int nextStep = phase + 119;
            counter = nextStep % 128;
        }

        // Reached only after both names have been tried against every prefix without a hit.
        result.onResult(0);
    }

    // Opaque-predicate state: the parity of these counters selects between equivalent or trapping branches
    private static int counter;
    private static int phase = 1;
    private static char[] encodedChars = {};
    private static long xorKey = 8903024293394960276L;

    /**
     * Reads len chars from encodedChars beginning at start. Each char is XORed with i times xorKey
     * and with mask, and only the low 16 bits are kept as a char.
     */
    private static String decode(char mask, int len, int start) {
        int step = phase + 81;
        counter = step % 128;
        char[] buf;
        int i;
        if (step % 2 != 0) {
            buf = new char[len];
            i = 1;
        } else {
            buf = new char[len];
            i = 0;
        }
        while (i < len) {
            int loopStep = phase + 79;
            counter = loopStep % 128;
            if (loopStep % 2 == 0) {
                buf[i] = (char) (encodedChars[start + i] ^ (i * xorKey) ^ mask);
                i++;
                continue;
            }
            buf[i] = (char) ((encodedChars[start >>> i] ^ (i & xorKey)) - mask);
            i += 109;
        }
        String decoded = new String(buf);
        int endStep = phase + 81;
        counter = endStep % 128;
        if (endStep % 2 != 0) {
            int trap = 69 / 0;
        }
        return decoded;
    }
}
