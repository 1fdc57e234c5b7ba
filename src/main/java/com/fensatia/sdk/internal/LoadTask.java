/*
 * Builds a context answer from a Profile and a DeviceSink through the flow's message builder.
 * canRun and buildResult both call loadValue, so the answer is built once to test whether the task
 * can run and again when the result is taken. An UnsupportedVersionException during a build
 * becomes null, and canRun then reports false. On failure the task closes the connection if it is
 * active, then runs the base failure handling.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.Error;

class LoadTask extends BaseTask {
    LoadTask(ConnectionFlow context, Profile keyProvider, DeviceSink status) {
        super(context);
        this.keyProvider = keyProvider;
        this.status = status;

        onTimeout = new TimeoutTask(this);
    }

    @Override
    final Object buildRequest() {
        int i = stateCounter + 105;
        stateIndex = i % 128;
        Object obj;
        if (i % 2 == 0) {
            obj = ownerClass;
        } else {
            obj = ownerClass;
            int length = ((Object[]) null).length;
        }
        i = stateCounter + 83;
        stateIndex = i % 128;
        return obj;
    }

    @Override
    final Object buildResult() {
        int i = stateCounter + 107;
        stateIndex = i % 128;
        Object obj;
        if (i % 2 == 0) {
            obj = loadValue();
        } else {
            obj = loadValue();
            int length = ((Object[]) null).length;
        }
        return obj;
    }

    @Override
    final void fail(Error error) {
        // Whichever value j takes, the connection is closed before super.fail runs.
        int i = stateCounter + 7;
        stateIndex = i % 128;
        int j;
        if (i % 2 == 0)
            j = 94;
        else
            j = 64;
        if (j != 94)
            context.closeIfActive();
        else
            context.closeIfActive();
        super.fail(error);
        i = stateIndex + 47;
        stateCounter = i % 128;
    }

    /**
     * A null build means the builder rejected the version, so the task does not run. Otherwise the
     * result follows the parity of stateIndex + 125.
     */
    @Override
    final boolean canRun() {
        int i = stateIndex + 31;
        stateCounter = i % 128;
        if (loadValue() == null) {
            return false;
        }
        i = stateIndex + 125;
        stateCounter = i % 128;
        return i % 2 != 0;
    }

    /**
     * Only UnsupportedVersionException becomes null. Any other exception from buildContextAnswer
     * reaches the caller.
     */
    private Object loadValue() {
        int i = stateCounter + 83;
        stateIndex = i % 128;
        try {
            Object obj;
            if (i % 2 == 0) {
                obj = services.buildContextAnswer(keyProvider, status);
            } else {
                obj = services.buildContextAnswer(keyProvider, status);
                int length = ((Object[]) null).length;
            }
            return obj;
        }
        catch (UnsupportedVersionException ex) {
            return null;
        }
    }

    /**
     * The profile and sink come from the constructor and are handed to every build.
     */
    private Profile keyProvider;
    private DeviceSink status;
    private static int stateCounter = 1;
    static final Object ownerClass = LoadTask.class;
    private static int stateIndex;

    static {
        // Class setup gives stateIndex (1 + 87) % 128 = 88.
        stateIndex = stateCounter + 87;
        stateIndex %= 128;
        if (stateIndex % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

}
