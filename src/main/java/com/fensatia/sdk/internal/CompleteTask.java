/*
 * Builds the one-time-password message through the flow's message builder as this task's result,
 * and uses its own class object as the request. On failure it closes the connection if it is
 * active, then runs the base failure handling. Timeouts go to a TimeoutTask that wraps this task.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.Error;

class CompleteTask extends BaseTask {

    public CompleteTask(ConnectionFlow context) {
        super(context);

        onTimeout = new TimeoutTask(this);
    }

    @Override
    public final Object buildRequest() {
        // After class setup stateCounter is 31, so 31 + 117 = 148 leaves stateIndex at 20. Each
        // step keeps both counters within 0 to 127.
        int i = stateCounter + 117;
        stateIndex = i % 128;
        Object obj = ownerClass;
        i = stateCounter + 37;
        stateIndex = i % 128;
        return obj;
    }

    @Override
    public final Object buildResult() {
        int i = stateCounter + 31;
        stateIndex = i % 128;
        Object obj;
        if (i % 2 != 0) {
            obj = services.buildOtp();
            int j = 85 / 0;
        } else {
            obj = services.buildOtp();
        }
        return obj;
    }

    /**
     * Reports finished by the parity of stateCounter + 55: with stateCounter at 31, 31 + 55 = 86
     * is even, so it returns true.
     */
    @Override
    final boolean isFinished() {
        int i = stateCounter + 55;
        stateIndex = i % 128;
        return i % 2 == 0;
    }

    @Override
    final void fail(Error error) {
        int i = stateIndex + 91;
        stateCounter = i % 128;
        if (i % 2 != 0)
            context.closeIfActive();
        else
            context.closeIfActive();
        super.fail(error);
        if (i % 2 == 0) {
            int j = 91 / 0;
        }
    }

    private static int stateCounter = 1;
    static final Object ownerClass = CompleteTask.class;
    private static int stateIndex;

    static {
        // stateIndex is still 0 here, so stateCounter becomes 31.
        int i = stateIndex + 31;
        stateCounter = i % 128;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

}
