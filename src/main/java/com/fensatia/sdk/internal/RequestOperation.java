/*
 * A SessionOperation for a single AppInfo. Its result is built from that AppInfo by the storage,
 * and its request string joins the class name and the AppInfo's id. The constructor installs a
 * TimeoutTask bound to this operation, and isFinished reports completion unconditionally.
 */
package com.fensatia.sdk.internal;

class RequestOperation extends SessionOperation {
    private static int seed = 1;
    private static int cycle;
    static final Object TAG = RequestOperation.class.getName();
    /**
     * The AppInfo is read by both buildResult and buildRequest, so it must be non-null before
     * either is called.
     */
    private AppInfo request;

    static {
        int i = cycle + 105;
        seed = i % 128;
        int i1 = i % 2;
    }

    RequestOperation(ConnectionManager connectionManager, AppInfo request) {
        super(connectionManager);
        this.request = request;
        // onTimeout is inherited. Setting it here ties the timeout handling to this particular
        // operation.
        this.onTimeout = new TimeoutTask(this);
    }

    @Override
    final Object buildResult() {
        int i = seed + 5;
        cycle = i % 128;
        int i1 = i % 2;
        // A new payload is built from the stored AppInfo on each call.
        Object result = this.storage.buildAppPayload(this.request);
        int i2 = seed + 83;
        cycle = i2 % 128;
        int i3 = i2 % 2;
        return result;
    }

    @Override
    final Object buildRequest() {
        // For example, an id of 42 gives "com.fensatia.sdk.internal.RequestOperation,42".
        String str = TAG + "," + this.request.id;
        int i = cycle + 109;
        seed = i % 128;
        if (i % 2 == 0) {
            int i1 = 27 / 0;
        }
        return str;
    }

    @Override
    final boolean isFinished() {
        int i = seed + 3;
        cycle = i % 128;
        int i1 = i % 2;
        int i2 = seed + 67;
        cycle = i2 % 128;
        int i3 = i2 % 2;
        return true;
    }
}
