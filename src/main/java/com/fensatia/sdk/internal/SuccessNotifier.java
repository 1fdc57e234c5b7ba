package com.fensatia.sdk.internal;

import com.fensatia.sdk.SecureData;

/**
 * Notifies the success callback.
 */
public final class SuccessNotifier implements Runnable {
    final SecureDataRequest request;
    final SecureData data;

    /**
     * Instantiates a new Success notifier.
     *
     * @param request secure data request to process
     * @param data    data encapsulate by
     *                <code>com.fensatia.sdk.SecureData</code> object
     */
    public SuccessNotifier(SecureDataRequest request, SecureData data) {
        this.request = request;
        this.data = data;
    }

    @Override
    public final void run() {
        // The callback runs first, so an exception thrown from it skips the log line.
        request.callback.onSuccess(
                new ServiceImpl(request.keyStoreRef), data);
        SdkLogger.logDebug(new String[]{"getSecureData", "onSuccess"});
    }
}
