/*
 * Sends a ping: its result is the object returned by onPing on the dispatcher held inside the
 * flow's dispatcher. Outcomes reach the PingCallback through the CallbackExecutor. Success goes
 * through SuccessDelivery and errors through a Runnable queued in fail, and both wrap the flow in
 * a new ServiceImpl. Both paths also log what happened. Timeouts go to a TimeoutTask.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.Error;
import com.fensatia.sdk.callback.PingCallback;

class PingTask extends BaseTask {
    /**
     * This field is not final. The queued runnables read it when they run, not when they are
     * queued.
     */
    PingCallback callback;
    final CallbackExecutor executor;

    PingTask(ConnectionFlow context, PingCallback callback, CallbackExecutor executor) {

        super(context);
        this.callback = callback;
        this.executor = executor;

        onTimeout = new TimeoutTask(this);
    }

    @Override
    final Object buildRequest() {
        int i = stateCounter + 79;
        stateIndex = i % 128;
        Object obj = ownerClass;
        i = stateCounter + 15;
        stateIndex = i % 128;
        if (i % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return obj;
    }

    @Override
    final Object buildResult() {
        int i = stateIndex + 77;
        stateCounter = i % 128;
        // Unlike the other tasks, the result comes from onPing rather than from a MessageBuilder
        // build method.
        Object obj = context.dispatcher.dispatcher.onPing();
        i = stateCounter + 113;
        stateIndex = i % 128;
        return obj;
    }

    /**
     * Queues the error callback on the executor and then runs the base failure handling. This task
     * does not close the connection itself.
     */
    @Override
    final void fail(final Error error) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                callback.onError(new ServiceImpl(context), error);

                // Logs at level 3 the joined names ping and onError, followed by the error's text.
                SdkLogger.log(3, SdkLogger.joinMessage(new String[]{"ping", "onError"}) + " - " + error.toString());
            }
        });

        super.fail(error);
        int i = stateIndex + 73;
        stateCounter = i % 128;
        if (i % 2 != 0)
            return;
        int j = 43 / 0;
    }

    static int stateCounter = 1;
    static final Object ownerClass = PingTask.class;
    static int stateIndex;

    static {
        // Class setup gives stateIndex (1 + 53) % 128 = 54.
        stateIndex = stateCounter + 53;
        stateIndex %= 128;
    }

    /**
     * Runnable that keeps the task. When run, it tells the task's callback of success with a fresh
     * ServiceImpl and logs ping and onSuccess at debug level.
     */
    static final class SuccessDelivery implements Runnable {
        final PingTask task;

        SuccessDelivery(PingTask owner) {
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
}
