/*
 * Timer task that fires when an operation's timeout elapses. It takes the operations pending for
 * that id from the queue, cancels each one's timer and runs its timeout handler.
 */
package com.fensatia.sdk.internal;

import java.util.TimerTask;

final class OperationTimeoutTask extends TimerTask {

    final OperationQueue outer;
    final Object operationId;

    OperationTimeoutTask(OperationQueue outer, Object operationId) {
        super();
        this.outer = outer;
        this.operationId = operationId;
    }

    @Override
    public final void run() {
        for (final TimedOperation op : outer.takeOperations(this.operationId)) {
            op.timer.cancel();
            op.onTimeout.run();
        }
    }
}
