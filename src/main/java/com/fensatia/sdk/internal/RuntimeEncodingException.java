package com.fensatia.sdk.internal;

/**
 * RuntimeEncodingException class.
 * <p>
 * This class extends <code>RuntimeException</code>.
 */
public final class RuntimeEncodingException extends RuntimeException {
}
