/*
 * Checks whether a string parses as a long that is zero or greater.
 */
package com.fensatia.sdk.internal;

/**
 * Responsible for validating numbers
 */
public final class NumberValidator {

    /**
     * Null, empty, non-numeric or out-of-range text makes Long.valueOf throw
     * NumberFormatException, which returns false. "-5" parses, but the negative check turns it
     * into false; "0" returns true.
     */
    public static boolean isNonNegativeLong(String str) {
        try {
            long isNonNegativeLong = Long.valueOf(str).longValue();
            if (isNonNegativeLong < 0) {
                throw new NumberFormatException();
            } else if (isNonNegativeLong > Long.MAX_VALUE) {
                throw new NumberFormatException();
            } else {
                int i = stateD + 111;
                stateB = i % 128;
                int i1 = i % 2;
                int i3 = stateB + 115;
                stateD = i3 % 128;
                return true;
            }
        } catch (NumberFormatException unused) {
            return false;
        }
    }

    private static int stateB = 1;
    private static int stateD;
}
