package com.fensatia.sdk.internal;

/** One device check. */
public interface SecurityCheck {
    void check(AttestationCallback callback);
}
