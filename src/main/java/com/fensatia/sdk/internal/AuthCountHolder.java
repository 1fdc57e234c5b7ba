package com.fensatia.sdk.internal;

/** Number of auths waiting for the device, from the handshake answer. */
public final class AuthCountHolder {
    public int authCount;
}
