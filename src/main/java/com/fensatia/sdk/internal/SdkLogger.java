/*
 * Routes SDK log messages to the logger held in the public static field, prefixing each with
 * "TransaktSDK: " and writing only when that logger reports debug mode.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.Logger;

public final class SdkLogger {
    public static Logger logger;

    public static void log(final int level, final String value) {
        // A missing logger is replaced by a NullLogger on first use, whose isDebug returns false,
        // so nothing is written.
        if (SdkLogger.logger == null) {
            SdkLogger.logger = new NullLogger();
        }
        if (SdkLogger.logger.isDebug()) {
            SdkLogger.logger.write(level, "TransaktSDK: " + value);
        }
    }

    public static void logDebug(final String... array) {
        if (SdkLogger.logger == null) {
            SdkLogger.logger = new NullLogger();
        }
        if (SdkLogger.logger.isDebug()) {
            // logDebug always writes at level 3 and joins its parts first, so ("auth", "failed")
            // becomes "TransaktSDK: auth: failed".
            SdkLogger.logger.write(3, "TransaktSDK: " + joinMessage(array));
        }
    }

    /**
     * Joins the given parts with ": ".
     */
    public static String joinMessage(final String... array) {
        String substring = "";
        // Null or empty input gives an empty string; otherwise each part but the last is followed
        // by ": ", so ["a","b","c"] gives "a: b: c" and a null part appears as "null".
        if (array == null) {
            return substring;
        }
        if (array.length != 0) {
            int i = 0;
            while (i < array.length - 1) {
                substring = substring + array[i] + ": ";
                ++i;
            }
            substring += array[array.length - 1];
        }
        return substring;
    }
}
