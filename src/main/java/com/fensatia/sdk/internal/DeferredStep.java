package com.fensatia.sdk.internal;

/** A step that decides, when its turn comes, which step runs in its place. */
abstract class DeferredStep extends AbstractExecutableStep {
    abstract Step resolve();

    @Override
    final Step createNext() {
        return resolve();
    }
}
