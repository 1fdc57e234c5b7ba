package com.fensatia.sdk.internal;

/** Runs callbacks on the thread it stands for. */
public interface UiExecutor {
    void execute(Runnable runnable);
}
