/*
 * Runnable that fails its TimedOperation with OPERATION_TIMED_OUT; ConnectOperation installs one
 * as its onTimeout task.
 */
package com.fensatia.sdk.internal;

final class TimeoutTask implements Runnable {

    private static int tick;
    private static int counter = 1;
    final TimedOperation operation;

    TimeoutTask(TimedOperation operation) {
        this.operation = operation;
    }

    @Override
    public final void run() {
        int i = tick + 77;
        counter = i % 128;
        operation.fail(com.fensatia.sdk.Error.OPERATION_TIMED_OUT);
        i = tick + 91;
        counter = i % 128;
    }
}
