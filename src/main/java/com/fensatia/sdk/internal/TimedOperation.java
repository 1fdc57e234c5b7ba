/*
 * Base for chain steps that talk to an OperationQueue and can time out. run either defers to a
 * parent step or fails with OPERATION_NOT_SUPPORTED when canRun refuses. Otherwise, if the
 * condition holds, it either queues itself through scheduleOperation when an onTimeout task is
 * set, or sends buildResult directly and proceeds. schedule arms the operation's Timer with a
 * given task after timeoutMillis. link splices another operation in ahead of this step's successor
 * and runs it.
 */
package com.fensatia.sdk.internal;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

abstract class TimedOperation extends Step {

    private static int counter = 1;
    /**
     * Ten seconds in milliseconds, the delay schedule uses for each timer task.
     */
    protected static final long timeoutMillis = TimeUnit.SECONDS.toMillis(10L);
    private static int state;
    Runnable onTimeout;
    protected OperationQueue handler;
    /**
     * One Timer per operation, created in the constructor; each java.util.Timer owns a background
     * thread.
     */
    Timer timer;

    static {
        int i = counter + 55;
        state = i % 128;
        if (i % 2 != 0) {
            ((TimedOperation) null).superHashCode();
        }
    }

    TimedOperation(OperationQueue handler) {
        this.handler = handler;
        timer = new Timer();
    }

    @Override
    public final void run() {
        final Step parent = this.parent;

        // A step with a parent does nothing itself and runs the parent instead, so a chain is
        // started from its head.
        if (parent != null) {
            int i = counter + 121;
            state = i % 128;
            boolean odd = i % 2 != 0;
            parent.run();
            if (odd) {
                ((TimedOperation) null).superHashCode();
            }
            return;
        }

        if (canRun()) {
            final Condition condition = this.condition;

            // When the condition is not met, nothing is sent, but the chain still advances through
            // proceed.
            if (condition == null || condition.isMet()) {

                final Runnable onTimeout = this.onTimeout;
                if (onTimeout != null) {
                    // Operations with a timeout task are handed to the queue and return here
                    // without calling proceed.
                    this.handler.scheduleOperation(this);
                    int i = state + 101;
                    counter = i % 128;
                    if (i % 2 == 0) {
                        ((TimedOperation) null).superHashCode();
                    }
                    return;
                }

                final Object result = this.buildResult();

                this.handler.send(result);
            }
            proceed();

            int i2 = state + 65;
            counter = i2 % 128;
            return;
        }

        int i = state + 31;
        counter = i % 128;
        fail(com.fensatia.sdk.Error.OPERATION_NOT_SUPPORTED);
    }

    final void link(TimedOperation operation) {
        int i = counter + 95;
        state = i % 128;
        // The successor is re-parented to operation and detached from this step, so the chain
        // continues from operation, which runs immediately. next must be non-null, or this throws
        // NullPointerException.
        operation.next = next;
        next.parent = operation;
        next = null;
        operation.run();
        i = counter + 7;
        state = i % 128;
    }

    /**
     * Default for subclasses that do not override it: reports not finished.
     */
    boolean isFinished() {
        int i = state + 23;
        counter = i % 128;
        i = counter + 69;
        state = i % 128;
        return false;
    }

    boolean canRun() {
        int i = counter + 105;
        state = i % 128;
        i = counter + 29;
        state = i % 128;
        if (i % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return true;
    }

    final void schedule(TimerTask timerTask) {
        int i = counter + 17;
        state = i % 128;
        // Single-shot delay; each call adds another task to the same Timer.
        timer.schedule(timerTask, timeoutMillis);
        i = state + 33;
        counter = i % 128;
        if (i % 2 == 0) {
            ((TimedOperation) null).superHashCode();
        }
    }

    abstract Object buildRequest();

    abstract Object buildResult();

    @Override
    final void execute() {
        int i = counter + 65;
        state = i % 128;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
