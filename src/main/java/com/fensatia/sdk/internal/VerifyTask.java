/*
 * Builds a generate-certificate message from an Attestation and a DeviceSink. It keeps its own
 * reference, services2, read from the same context.dispatcher field that BaseTask stores as
 * services. canRun builds the message once to decide whether the task can run, and buildResult
 * builds it again. An UnsupportedVersionException becomes null, which canRun reports as false. On
 * failure the task closes the connection if it is active, then runs the base failure handling.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.Error;

class VerifyTask extends BaseTask {

    private DeviceSink status;

    /**
     * The attestation and sink come from the constructor and are passed to every certificate
     * build.
     */
    private Attestation keyProvider;

    /**
     * Every build in this task goes through this reference rather than the inherited services.
     */
    private MessageBuilder services2;

    VerifyTask(ConnectionFlow context, Attestation keyProvider, DeviceSink status) {

        super(context);
        services2 = context.dispatcher;
        this.keyProvider = keyProvider;
        this.status = status;

        onTimeout = new TimeoutTask(this);
    }

    @Override
    final Object buildRequest() {
        int i = stateIndex + 87;
        stateCounter = i % 128;
        int j;
        if (i % 2 == 0)
            j = 87;
        else
            j = 54;
        Object obj;
        if (j != 87)
            obj = ownerClass;
        else
            obj = ownerClass;
        if (j == 87) {
            int length = ((Object[]) null).length;
        }
        return obj;
    }

    @Override
    final Object buildResult() {
        Object obj;
        // With stateCounter at 1, 1 + 121 = 122 leaves stateIndex at 122.
        int i = stateCounter + 121;
        stateIndex = i % 128;
        int j;
        if (i % 2 != 0)
            j = 0;
        else
            j = 1;
        if (j != 0) {
            obj = loadValue();
        } else {
            obj = loadValue();
            int length = ((Object[]) null).length;
        }
        i = stateCounter + 11;
        stateIndex = i % 128;
        return obj;
    }

    @Override
    final void fail(Error error) {
        int i = stateCounter + 47;
        stateIndex = i % 128;
        int j;
        if (i % 2 != 0)
            j = 94;
        else
            j = 67;
        // Both values of j close the connection before super.fail runs.
        if (j != 94)
            context.closeIfActive();
        else
            context.closeIfActive();
        super.fail(error);
        if (j == 94) {
            int length = ((Object[]) null).length;
        }
        i = stateCounter + 43;
        stateIndex = i % 128;
    }

    /**
     * Any non-null build lets the task run, and a null one gives false.
     */
    @Override
    final boolean canRun() {
        if (loadValue() != null) {
            int i = stateCounter + 45;
            stateIndex = i % 128;
            return true;
        }
        int i = stateCounter + 67;
        stateIndex = i % 128;
        if (i % 2 == 0) {
            return false;
        } else {
            i = 81 / 0;
            return false;
        }
    }

    /**
     * Only UnsupportedVersionException becomes null. Any other exception from
     * buildGenerateCertificate reaches the caller.
     */
    private Object loadValue() {
        int i = stateIndex + 29;
        stateCounter = i % 128;
        Object obj;
        try {
            obj = services2.buildGenerateCertificate(keyProvider, status);
        }
        catch (UnsupportedVersionException ex) {
            return null;
        }
        i = stateIndex + 71;
        stateCounter = i % 128;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return obj;
    }

    private static int stateCounter = 1;
    static final Object ownerClass = VerifyTask.class;
    private static int stateIndex;

    static {
        // Class setup gives stateIndex (1 + 1) % 128 = 2.
        int i = stateCounter + 1;
        stateIndex = i % 128;
        if (i % 2 != 0) {
            int j = 67 / 0;
        }
    }

}
