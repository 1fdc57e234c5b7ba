/*
 * Builds the handshake message through the flow's message builder and uses its own class object as
 * the request. isFinished returns true once that step has run. On failure it closes the connection
 * if it is active, then runs the base failure handling. Timeouts go to a TimeoutTask.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.Error;

class PrepareTask extends BaseTask {

    public PrepareTask(ConnectionFlow context) {
        super(context);

        onTimeout = new TimeoutTask(this);
    }

    @Override
    public final Object buildRequest() {
        // After class setup stateCounter is 81, so 81 + 51 = 132 leaves stateIndex at 4.
        int i = stateCounter + 51;
        stateIndex = i % 128;
        Object obj = ownerClass;
        i = stateIndex + 109;
        stateCounter = i % 128;
        return obj;
    }

    @Override
    final void fail(Error error) {
        int i = stateIndex + 25;
        stateCounter = i % 128;
        // Closing comes first, so the connection is shut before super.fail sees the error.
        context.closeIfActive();
        super.fail(error);
        i = stateIndex + 71;
        stateCounter = i % 128;
    }

    @Override
    public final Object buildResult() {
        int i = stateCounter + 105;
        stateIndex = i % 128;
        Object obj;
        if (i % 2 == 0) {
            obj = services.buildHandshake();
        } else {
            obj = services.buildHandshake();
            int length = ((Object[]) null).length;
        }
        return obj;
    }

    /**
     * Unlike CompleteTask, the finished state here does not depend on a counter.
     */
    @Override
    final boolean isFinished() {
        int i = stateIndex + 69;
        stateCounter = i % 128;
        i = stateIndex + 111;
        stateCounter = i % 128;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return true;
    }

    private static int stateCounter = 1;
    static final Object ownerClass = PrepareTask.class;
    private static int stateIndex;

    static {
        // With stateIndex still 0, stateCounter becomes 81.
        int i = stateIndex + 81;
        stateCounter = i % 128;
        if (i % 2 == 0) {
            int j = 29 / 0;
        }
    }

}
