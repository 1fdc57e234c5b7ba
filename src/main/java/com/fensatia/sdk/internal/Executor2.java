package com.fensatia.sdk.internal;

/** Runs callbacks on the thread it stands for. */
public interface Executor2 {
    void execute(Runnable runnable);
}
