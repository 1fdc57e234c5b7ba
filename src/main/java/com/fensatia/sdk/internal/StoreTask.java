/*
 * Builds a certificate status check from a ServerConfig and a DeviceSink through the flow's
 * message builder. canRun and buildResult each call loadValue, so the message is built once to
 * test whether the task can run and again for the result. loadValue turns an
 * UnsupportedVersionException into null, which stops the task from running. On failure the task
 * closes the connection if it is active, then runs the base failure handling. Timeouts go to a
 * TimeoutTask.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.Error;

class StoreTask extends BaseTask {

    StoreTask(ConnectionFlow context, ServerConfig keyProvider, DeviceSink status) {
        super(context);
        this.keyProvider = keyProvider;
        this.status = status;

        onTimeout = new TimeoutTask(this);
    }

    @Override
    final Object buildRequest() {
        // The request is the class object. The counter steps keep both statics within 0 to 127.
        int i = stateCounter + 63;
        stateIndex = i % 128;
        Object obj = ownerClass;
        i = stateCounter + 113;
        stateIndex = i % 128;
        return obj;
    }

    @Override
    final Object buildResult() {
        int i = stateCounter + 115;
        stateIndex = i % 128;
        Object obj = loadValue();
        i = stateCounter + 75;
        stateIndex = i % 128;
        if (i % 2 != 0) {
            int j = 26 / 0;
        }
        return obj;
    }

    @Override
    final void fail(Error error) {
        int i = stateIndex + 43;
        stateCounter = i % 128;
        // The connection is closed before the base failure handling runs.
        context.closeIfActive();
        super.fail(error);
        i = stateCounter + 47;
        stateIndex = i % 128;
    }

    /**
     * A null build returns false. Otherwise the result follows the parity of stateCounter + 39.
     */
    @Override
    final boolean canRun() {
        int i = stateIndex + 35;
        stateCounter = i % 128;
        if (i % 2 == 0) {
            Object obj = loadValue();
            int j = 43 / 0;
            if (obj == null) {
                i = stateCounter + 95;
                stateIndex = i % 128;
                return false;
            }
        } else {
            if (loadValue() == null) {
                i = stateCounter + 95;
                stateIndex = i % 128;
                return false;
            }
        }
        i = stateCounter + 39;
        stateIndex = i % 128;
        return i % 2 == 0;
    }

    /**
     * Only UnsupportedVersionException is caught. Any other exception from
     * buildCheckCertificateStatus reaches the caller.
     */
    private Object loadValue() {
        int i = stateIndex + 113;
        stateCounter = i % 128;
        Object obj;
        try {
            if (i % 2 == 0) {
                obj = services.buildCheckCertificateStatus(keyProvider, status);
                int length = ((Object[]) null).length;
            } else {
                obj = services.buildCheckCertificateStatus(keyProvider, status);
            }
        }
        catch (UnsupportedVersionException ex) {
            return null;
        }
        i = stateCounter + 15;
        stateIndex = i % 128;
        return obj;
    }

    /**
     * The config and sink come from the constructor and are passed to every status build.
     */
    private ServerConfig keyProvider;
    private static int stateCounter = 1;
    static final Object ownerClass = StoreTask.class;
    private DeviceSink status;
    private static int stateIndex;

    static {
        // Class setup gives stateIndex (1 + 89) % 128 = 90.
        stateIndex = stateCounter + 89;
        stateIndex %= 128;
        if (stateIndex % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

}
