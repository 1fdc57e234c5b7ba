/*
 * Represents the connect step of a session as a TimedOperation that a TimeoutTask fails. Its
 * request key is the shared class object, and its result comes from storage.buildStatusPayload().
 * On failure, the user's ConnectCallback receives onError through the callback executor, and then
 * the superclass failure handling runs. The same static key is what
 * SecurityCheckRequest.MessageHandler.onConnected dispatches when a connection is reported.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.callback.ConnectCallback;

class ConnectOperation extends SessionOperation {

    private static int state;
    /**
     * The class object serves as a fixed identity key. buildRequest returns it and
     * MessageHandler.onConnected dispatches with it, so both sides refer to this one field.
     */
    static final Object key;
    private static int counter;
    /**
     * May be null; fail then skips the user notification and only runs the superclass failure
     * path.
     */
    private ConnectCallback callback;
    private final CallbackExecutor executor;

    static {
        counter = 1;
        key = ConnectOperation.class;
        final int i = state + 109;
        counter = i % 128;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Static accessor that lets the anonymous Runnable in fail read the callback field of its
     * enclosing operation.
     */
    static ConnectCallback callbackOf(ConnectOperation operation) {
        int i = counter + 125;
        state = i % 128;
        ConnectCallback callback = operation.callback;
        i = counter + 65;
        state = i % 128;
        if (i % 2 != 0) {
            ((ConnectOperation) null).superHashCode();
        }
        return callback;
    }

    public ConnectOperation(ConnectionManager connectionManager, ConnectCallback callback, CallbackExecutor executor) {
        super(connectionManager);
        this.callback = callback;
        this.executor = executor;
        // A non-null onTimeout makes TimedOperation.run pass this operation to the queue's
        // scheduleOperation instead of sending buildResult directly. When the task runs, it fails
        // this operation with OPERATION_TIMED_OUT.
        onTimeout = new TimeoutTask(this);
    }

    @Override
    final Object buildResult() {
        final int i = state + 27;
        counter = i % 128;

        Object result;
        if (i % 2 == 0) {
            result = storage.buildStatusPayload();
            ((ConnectOperation) null).superHashCode();
        } else {
            result = storage.buildStatusPayload();
        }
        return result;
    }

    @Override
    final Object buildRequest() {
        int i = state + 59;
        counter = i % 128;
        Object key = ConnectOperation.key;
        i = state + 59;
        counter = i % 128;
        return key;
    }

    @Override
    final boolean isFinished() {
        int i = counter + 89;
        state = i % 128;
        boolean finished = i % 2 == 0;
        i = counter + 109;
        state = i % 128;
        return finished;
    }

    @Override
    final void fail(com.fensatia.sdk.Error error) {
        int i = counter + 35;
        state = i % 128;

        if (callback != null) {
            // The notification is posted to the executor rather than called inline, so the
            // callback runs wherever the executor runs it, and super.fail below does not wait for
            // it.
            executor.execute(new Runnable() {

                private static int step = 1;
                private static int tick;

                @Override
                public final void run() {
                    int before = tick + 27;
                    step = before % 128;

                    ConnectOperation.callbackOf(ConnectOperation.this).onError(error);

                    int after = tick + 37;
                    step = after % 128;
                    if (after % 2 != 0) {
                        return;
                    }
                    int length = ((Object[]) null).length;
                }
            });
        }

        super.fail(error);
        final int i2 = counter + 125;
        state = i2 % 128;
        if (i2 % 2 == 0) {
            return;
        }
        int length = ((Object[]) null).length;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
