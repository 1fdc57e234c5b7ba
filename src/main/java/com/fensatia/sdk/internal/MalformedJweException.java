package com.fensatia.sdk.internal;

/**
 * Represents an exception generated when a JWE string represents a correctly-formed JWE whose values are incorrect.
 */
public final class MalformedJweException extends Exception {
}
