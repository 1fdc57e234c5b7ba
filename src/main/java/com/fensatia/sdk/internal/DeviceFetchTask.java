/*
 * Builds a store-certificate status from a request and a device sink through the shared services,
 * using the class constant as its request object. Any failure closes the connection flow if it is
 * active before the base failure handling runs.
 */
package com.fensatia.sdk.internal;

class DeviceFetchTask extends BaseTask {
    static final Object TYPE = DeviceFetchTask.class;

    private StoreCertificateRequest source;
    private DeviceSink sink;

    DeviceFetchTask(ConnectionFlow context, StoreCertificateRequest source, DeviceSink sink) {
        super(context);
        this.source = source;
        this.sink = sink;
        onTimeout = new TimeoutTask(this);
    }

    @Override final Object buildResult() {
        return fetchData();
    }

    @Override final Object buildRequest() {
        return TYPE;
    }

    @Override final void fail(com.fensatia.sdk.Error error) {
        context.closeIfActive();
        super.fail(error);
    }

    /**
     * Runnable only if building succeeds; an unsupported version yields null and so false.
     */
    @Override final boolean canRun() {
        if (fetchData() != null) {
            return true;
        }
        return false;
    }

    private Object fetchData() {
        try {
            return services.buildStoreCertificateStatus(source, sink);
        } catch (UnsupportedVersionException e) {
            return null;
        }
    }
}
