/*
 * Session operation that asks for the service list. Its request is always the shared class token,
 * it always reports itself finished, and its result is storage.buildServiceList().
 */
package com.fensatia.sdk.internal;

class ClassKeyProvider extends SessionOperation {

    static final Object classToken = ClassKeyProvider.class;

    public ClassKeyProvider(ConnectionManager manager) {
        super(manager);
        this.onTimeout = new TimeoutTask(this);
    }

    @Override
    final Object buildResult() {
        return this.storage.buildServiceList();
    }

    @Override
    final Object buildRequest() {
        return ClassKeyProvider.classToken;
    }

    @Override
    final boolean isFinished() {
        return true;
    }

}
