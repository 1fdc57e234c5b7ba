/*
 * Wraps a RoleGrants in a BaseTask that ConnectionFlow picks for servers below protocol version
 * 1.4. Its request is the class object itself, and its result is the certificate fingerprint the
 * services build from the grants. canRun and buildResult each compute that value anew through
 * readValue. Errors other than OPERATION_NOT_SUPPORTED close an active connection before the base
 * failure handling runs.
 */
package com.fensatia.sdk.internal;

class ResultOperation extends BaseTask {
    private static int toggleA;
    static final Object ownerClass;
    private static int toggleS;

    private RoleGrants operation;

    static {
        toggleS = 1;
        ownerClass = ResultOperation.class;
        int i = toggleA + 75;
        toggleS = i % 128;
        int i1 = i % 2;
    }

    public ResultOperation(ConnectionFlow flow, RoleGrants operation) {
        super(flow);
        this.operation = operation;
        // Every instance gets its own TimeoutTask bound to it as onTimeout.
        this.onTimeout = new TimeoutTask(this);
    }

    @Override
    final void fail(com.fensatia.sdk.Error error) {
        int i = toggleA + 27;
        toggleS = i % 128;
        int i1 = i % 2;
        // A server without support for this operation is skipped instead of failing the flow.
        if (error == com.fensatia.sdk.Error.OPERATION_NOT_SUPPORTED) {
            int i2 = toggleS + 93;
            toggleA = i2 % 128;
            int i3 = i2 % 2 != 0 ? 62 : 63;
            proceed();
            if (i3 == 62) {
                int length = ((Object[]) null).length;
            }
            return;
        }
        // The connection is closed first, so the socket is already down when the base class
        // handles the error.
        this.context.closeIfActive();
        super.fail(error);
    }

    @Override
    public final Object buildResult() {
        int i = toggleA + 59;
        toggleS = i % 128;
        Object value;
        if (i % 2 != 0) {
            value = readValue();
        } else {
            value = readValue();
            int length = ((Object[]) null).length;
        }
        return value;
    }

    @Override
    public final Object buildRequest() {
        int i = toggleS + 95;
        toggleA = i % 128;
        Object owner;
        if (i % 2 != 0) {
            owner = ownerClass;
            int i1 = 21 / 0;
        } else {
            owner = ownerClass;
        }
        return owner;
    }

    @Override
    final boolean isFinished() {
        int i = toggleA + 113;
        toggleS = i % 128;
        int i1 = i % 2;
        int i2 = toggleS + 93;
        toggleA = i2 % 128;
        int i3 = i2 % 2;
        return true;
    }

    @Override
    final boolean canRun() {
        int i = toggleS + 119;
        toggleA = i % 128;
        if (i % 2 == 0) {
            // Runnable only when a fingerprint can be built; an unsupported version makes
            // readValue return null and this method false.
            if (readValue() == null) {
                return false;
            }
        } else {
            Object value = readValue();
            int i1 = 54 / 0;
            if (value == null) {
                return false;
            }
        }
        int i1 = toggleS + 115;
        toggleA = i1 % 128;
        if (i1 % 2 != 0) {
            int i2 = 43 / 0;
        }
        return true;
    }

    private Object readValue() {
        int i = toggleS + 1;
        toggleA = i % 128;
        int i1 = i % 2 != 0 ? 1 : 0;
        Object value;
        try {
            if (i1 != 1) {
                value = this.services.buildCertFingerprint(this.operation);
            } else {
                value = this.services.buildCertFingerprint(this.operation);
                int length = ((Object[]) null).length;
            }
        } catch (UnsupportedVersionException e) {
            return null;
        }
        int i2 = toggleS + 67;
        toggleA = i2 % 128;
        if (i2 % 2 == 0) {
            return value;
        }
        int length = ((Object[]) null).length;
        return value;
    }
}
