package com.fensatia.sdk.internal;

/**
 * Represents an exception generated when the compact form of an AEAD payload is improperly formed.
 */
public final class InvalidPayloadException extends Exception {
}
