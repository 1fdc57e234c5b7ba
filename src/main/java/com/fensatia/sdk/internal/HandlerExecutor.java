/*
 * Implements UiExecutor by posting each runnable to the supplied Handler, so it runs later on that
 * handler's looper thread rather than on the caller's thread, and execute returns before it runs.
 */
package com.fensatia.sdk.internal;

import android.os.Handler;

public final class HandlerExecutor implements UiExecutor {
    private static int lastSlot = 0;
    private static int nextSlot = 1;
    private final Handler handler;

    public HandlerExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override // com.fensatia.sdk.internal.UiExecutor
    public final void execute(Runnable runnable) {
        int i = nextSlot + 33;
        lastSlot = i % 128;
        int i2 = i % 2;
        this.handler.post(runnable);
        int i3 = nextSlot + 67;
        lastSlot = i3 % 128;
        int i4 = i3 % 2;
    }
}
