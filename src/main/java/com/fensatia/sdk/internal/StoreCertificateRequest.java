package com.fensatia.sdk.internal;

/** A certificate the server asks the device to store, by id and alias. */
public final class StoreCertificateRequest {
    public String certificateId;
    public String alias;
    public String certificate;
}
