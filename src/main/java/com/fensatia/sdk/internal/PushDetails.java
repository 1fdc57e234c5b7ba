package com.fensatia.sdk.internal;

/** Push registration sent on the main channel (PushDetailsOps). */
public final class PushDetails {
    public String pushType;
    public String push;
    public String appId;
}
