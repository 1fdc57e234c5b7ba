package com.fensatia.sdk.internal;

/** The negotiated protocol version does not offer the requested message. */
public final class UnsupportedVersionException extends Exception {
}
