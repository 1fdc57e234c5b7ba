package com.fensatia.sdk.internal;

import com.fensatia.sdk.callback.SecureDataCallback;

/**
 * Carries what a notifier needs. keyStoreRef is wrapped in a new ServiceImpl for each callback.
 */
public final class SecureDataRequest {
    final ConnectionFlow keyStoreRef;
    final SecureDataCallback callback;
    public final CallbackExecutor lockRef;

    /**
     * Instantiates a new Secure data request.
     *
     * @param keyStoreRef the reference handed to the callback.
     * @param callback    the callback to notify of error or success.
     * @param lockRef     the executor reference.
     */
    public SecureDataRequest(ConnectionFlow keyStoreRef, SecureDataCallback callback,
                             CallbackExecutor lockRef) {
        this.keyStoreRef = keyStoreRef;
        this.callback = callback;
        this.lockRef = lockRef;
    }
}
