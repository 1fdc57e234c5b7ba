package com.fensatia.sdk.internal;

/** Receives a security check's result: 0 clean, 1 found, other values errors. */
public interface AttestationCallback {
    void onResult(int result);

    default void onJwsResult(String jws) {
    }
}
