package com.fensatia.sdk.internal;

final class PingTask$4 implements Runnable {
    final PingTask task;

    PingTask$4(PingTask owner) {
        task = owner;
    }

    @Override
    public final void run() {
        PingTask pingTask = task;
        pingTask.callback.onSuccess(new ServiceImpl(task.context));

        String[] names = {"ping", "onSuccess"};
        SdkLogger.logDebug(names);
        int i = stateIndex + 95;
        stateCounter = i % 128;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    private static int stateCounter = 1;
    private static int stateIndex;
}
