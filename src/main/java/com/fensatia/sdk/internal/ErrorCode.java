/*
 * Holds a fixed set of error kinds, each pairing a numeric code with a message template. The
 * private constructor means no other instances can exist. Templates use format-style placeholders:
 * %s for text, and %d for INVALID_KEY_SIZE, so formatting it with 300 gives "Invalid value '300'
 * given for attribute 'key_size'".
 */
package com.fensatia.sdk.internal;

public final class ErrorCode {
    private static int lastSlot = 0;
    public static final ErrorCode NONE;
    public static final ErrorCode GENERIC = new ErrorCode(1, "%s");
    public final int code;
    public final String message;
    public static final ErrorCode NOT_FOUND = new ErrorCode(5, "%s not found");
    public static final ErrorCode INVALID_ATTRIBUTE = new ErrorCode(1000, "Invalid value given for attribute '%s'");
    public static final ErrorCode INVALID_ALGORITHM = new ErrorCode(1001, "Invalid value '%s' given for attribute 'algorithm'");
    public static final ErrorCode INVALID_KEY_SIZE = new ErrorCode(1002, "Invalid value '%d' given for attribute 'key_size'");
    public static final ErrorCode INVALID_SIGNATURE_ALGORITHM = new ErrorCode(1003, "Invalid value '%s' given for attribute 'signature_algorithm'");
    private static int nextSlot = 1;

    static {
        // NONE has code 0 and a null message, so code that formats a message must handle this
        // constant separately.
        NONE = new ErrorCode(0, null);
        int i = lastSlot + 119;
        nextSlot = i % 128;
        if (i % 2 == 0) {
            ((ErrorCode) null).superHashCode();
        }
    }

    private ErrorCode(int i, String str) {
        this.code = i;
        this.message = str;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
