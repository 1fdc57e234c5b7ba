package com.fensatia.sdk.internal;

/** Dual-answer options of an auth answered through app multifactor. */
public final class Branding {
    public boolean required;
    public Signer signer;
}
