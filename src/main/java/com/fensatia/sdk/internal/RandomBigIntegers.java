package com.fensatia.sdk.internal;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Random BigInteger values drawn from a closed range.
 */
public final class RandomBigIntegers {

    private static final BigInteger ZERO = BigInteger.valueOf(0);

    /**
     * Create a random number in the range of [min..max]
     * 
     * @param min    lower bound, inclusive
     * @param max    upper bound, inclusive
     * @param random source of randomness
     * @return a random number
     */
    public static BigInteger randomInRange(final BigInteger min, final BigInteger max, final SecureRandom random) {
        int cmp = min.compareTo(max);
        if (cmp >= 0) {
            if (cmp > 0) {
                throw new IllegalArgumentException("'min' may not be greater than 'max'");
            }
            return min;
        }

        // When min is large relative to max, most candidates would fall below min, so the range is
        // shifted to start at zero. Example: [1000, 1023] becomes [0, 23] plus 1000.
        if (min.bitLength() > max.bitLength() / 2) {
            return randomInRange(ZERO, max.subtract(min), random).add(min);
        }

        // Up to 1000 candidates with max's bit length; each is kept only if it lies in [min, max].
        for (int i = 0; i < 1000; ++i) {
            BigInteger x = new BigInteger(max.bitLength(), random);
            if (x.compareTo(min) >= 0 && x.compareTo(max) <= 0) {
                return x;
            }
        }

        // fallback after too many rejected candidates
        return new BigInteger(max.subtract(min).bitLength() - 1, random).add(min);
    }
}
