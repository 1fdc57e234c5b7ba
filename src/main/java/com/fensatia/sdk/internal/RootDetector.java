/*
 * Reports 1 to the callback when a given file exists and running a command on a path produces any
 * output; in every other case it reports 0. The file name, path and command all come from decode.
 * Two static counters are stepped on every call and their parity chooses branches.
 */
package com.fensatia.sdk.internal;

import java.io.File;

/**
 * Security check that looks for a file and inspects a path with a command.
 */
public final class RootDetector implements SecurityCheck {
    /**
     * Stepped by fixed offsets on each call and kept in 0 to 127 by taking them modulo 128.
     */
    private static int flowState = 1;
    /**
     * XOR mask for decode; only its low 16 bits affect each char.
     */
    private static long decodeKey = 6559999083606272277L;
    private static int flowToggle;

    /**
     * Reports 1 when the command produces output for the path, otherwise 0.
     */
    @Override
    public final void check(AttestationCallback callback) {
        final String[] list = {decode("").intern()};
        // If the file is missing, 0 is reported and no command is run.
        if (!new File(decode("").intern()).exists()) {
            int next = flowToggle + 19;
            flowState = next % 128;
            int parity = next % 2;
            callback.onResult(0);
            return;
        }
        int next = flowToggle + 29;
        flowState = next % 128;
        int parity = next % 2;
        for (int i = 0; i <= 0; i++) {
            final String path = list[0];
            // Any non-empty output counts as a hit; empty output falls through to report 0.
            if (!CommandRunner.runCommand(new String[]{decode("").intern(), path}).isEmpty()) {
                callback.onResult(1);
                return;
            }
        }
        callback.onResult(0);
    }

    /**
     * Decodes an obfuscated string constant.
     *
     * @param encoded The encoded string.
     * @return The decoded, plaintext string.
     */
    private static String decode(final String encoded) {
        Object source = encoded;
        int i = 1;
        if (encoded != null) {
            int next = flowState + 109;
            flowToggle = next % 128;
            if (next % 2 != 0) {
                source = encoded.toCharArray();
                int trap = 99 / 0;
            } else {
                source = encoded.toCharArray();
            }
        }
        final char[] buf = (char[]) source;
        // The first char is the seed and is not part of the output, so the result is one char
        // shorter than the input.
        final char firstChar = buf[0];
        final char[] chars = new char[buf.length - 1];
        for (; i < buf.length; i++) {
            // Each later char at index i is XORed with i times the seed and with the key, keeping
            // the low 16 bits.
            chars[i - 1] = (char) (buf[i] ^ i * firstChar ^ decodeKey);
        }
        String decodedString = new String(chars);
        int next = flowState + 81;
        flowToggle = next % 128;
        if (next % 2 != 0) {
            int trap = 73 / 0;
        }
        return decodedString;
    }
}
