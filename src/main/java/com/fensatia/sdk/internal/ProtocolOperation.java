/*
 * A SessionOperation whose result is the storage's registration payload and whose request object
 * is the constant TAG. Each buildResult call asks the storage again and keeps nothing from earlier
 * calls.
 */
package com.fensatia.sdk.internal;

class ProtocolOperation extends SessionOperation {
    private static int cycle;
    private static int seed = 1;
    /**
     * The Class object itself, unlike the class-name string that RequestOperation uses.
     */
    static final Object TAG = ProtocolOperation.class;

    public ProtocolOperation(ConnectionManager connectionManager) {
        super(connectionManager);
    }

    @Override
    final Object buildResult() {
        int i = seed + 85;
        cycle = i % 128;
        Object d;
        if (i % 2 == 0) {
            d = this.storage.buildRegistrationPayload();
        } else {
            d = this.storage.buildRegistrationPayload();
            ((ProtocolOperation) null).superHashCode();
        }
        int i1 = seed + 29;
        cycle = i1 % 128;
        int i2 = i1 % 2;
        return d;
    }

    @Override
    final Object buildRequest() {
        int i = cycle + 27;
        seed = i % 128;
        int i2 = i % 2;
        Object obj = TAG;
        int i1 = seed + 117;
        cycle = i1 % 128;
        if (i1 % 2 != 0) {
            int i3 = 49 / 0;
        }
        return obj;
    }

    static {
        int i = seed + 109;
        cycle = i % 128;
        if (i % 2 != 0) {
            ((ProtocolOperation) null).superHashCode();
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
