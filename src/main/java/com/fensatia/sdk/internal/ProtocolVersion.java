/*
 * Parses "major.minor" once at construction, then compares and hashes by the two numbers only,
 * never by the text.
 */
package com.fensatia.sdk.internal;

/** A protocol version "major.minor", compared numerically. */
public final class ProtocolVersion {
    private final String text;
    private final int major;
    private final int minor;

    public ProtocolVersion(String text) {
        this.text = text;
        int dot = text.indexOf('.');
        // Text with no dot is all major, so "3" reads as 3.0; a non-numeric part throws
        // NumberFormatException.
        this.major = Integer.parseInt(dot < 0 ? text : text.substring(0, dot));
        this.minor = dot < 0 ? 0 : Integer.parseInt(text.substring(dot + 1));
    }

    public boolean isAtLeast(ProtocolVersion other) {
        // Majors decide first, and minor counts only when majors are equal: 2.10 is at least 2.5,
        // but 2.5 is not at least 2.10.
        return major != other.major ? major > other.major : minor >= other.minor;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProtocolVersion && ((ProtocolVersion) o).major == major && ((ProtocolVersion) o).minor == minor;
    }

    @Override
    public int hashCode() {
        return major * 31 + minor;
    }

    @Override
    public String toString() {
        return text;
    }
}
