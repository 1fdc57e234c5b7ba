package com.fensatia.sdk.internal;

/** Runs callbacks on the thread it stands for. */
public interface CallbackExecutor {
    void execute(Runnable runnable);
}
