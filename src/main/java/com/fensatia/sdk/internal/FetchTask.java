/*
 * Builds an authentication reply from the Notice given at construction, using the flow's message
 * builder, and uses its own class object as the request. On failure it closes the connection if it
 * is active, then runs the base failure handling. Timeouts go to a TimeoutTask.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.Error;

class FetchTask extends BaseTask {

    public FetchTask(ConnectionFlow context, Notice notice) {
        super(context);
        this.notice = notice;

        onTimeout = new TimeoutTask(this);
    }

    @Override
    public final Object buildRequest() {
        int i = stateIndex + 107;
        stateCounter = i % 128;
        Object obj = ownerClass;
        i = stateIndex + 57;
        stateCounter = i % 128;
        return obj;
    }

    @Override
    public final Object buildResult() {
        int i = stateIndex + 119;
        stateCounter = i % 128;
        // The stored notice goes unchanged to buildAuthReply.
        Object obj = services.buildAuthReply(notice);
        i = stateIndex + 67;
        stateCounter = i % 128;
        if (i % 2 != 0)
            return obj;
        int length = ((Object[]) null).length;
        return obj;
    }

    @Override
    final void fail(Error error) {
        // Both choices of j close the connection before the base failure handling.
        int i = stateIndex + 81;
        stateCounter = i % 128;
        int j;
        if (i % 2 != 0)
            j = 7;
        else
            j = 55;
        if (j == 7)
            context.closeIfActive();
        else
            context.closeIfActive();
        super.fail(error);
        if (j != 7) {
            int k = 27 / 0;
        }
    }

    /**
     * Set once by the constructor and read only by buildResult.
     */
    private Notice notice;
    private static int stateCounter = 1;
    static final Object ownerClass = FetchTask.class;
    private static int stateIndex;

    static {
        // Class setup sets stateIndex to (1 + 93) % 128 = 94 before any call.
        stateIndex = stateCounter + 93;
        stateIndex %= 128;
    }

}
