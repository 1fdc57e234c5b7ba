package com.fensatia.sdk.internal;

import android.os.Handler;

/**
 * Posts each runnable to the handler, so it runs later on that handler's thread. This is the
 * CallbackExecutor counterpart of HandlerExecutor.
 */
public final class HandlerRunner implements CallbackExecutor {
    private static int nextSlot = 1;
    private static int lastSlot = 0;
    private final Handler handler;

    public HandlerRunner(Handler handler) {
        this.handler = handler;
    }

    @Override // com.fensatia.sdk.internal.CallbackExecutor
    public final void execute(Runnable runnable) {
        int i = lastSlot + 89;
        nextSlot = i % 128;
        if ((i % 2 == 0 ? '*' : '\f') != '\f') {
            this.handler.post(runnable);
            int i2 = 49 / 0;
        } else {
            this.handler.post(runnable);
        }
        int i3 = nextSlot + 95;
        lastSlot = i3 % 128;
        int i4 = i3 % 2;
    }
}
