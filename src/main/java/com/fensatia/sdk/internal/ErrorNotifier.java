package com.fensatia.sdk.internal;

/**
 * Notifies the callback about the error.
 */
public final class ErrorNotifier implements Runnable {
    final com.fensatia.sdk.Error error;
    final SecureDataRequest request;


    /**
     * Instantiates a new Error notifier.
     *
     * @param request secure data request to process.
     * @param error   the error to report.
     */
    public ErrorNotifier(SecureDataRequest request,
                         com.fensatia.sdk.Error error) {
        this.request = request;
        this.error = error;
    }

    @Override
    public final void run() {
        // error must be non-null: its toString is called after the callback, which also runs
        // before logging.
        request.callback.onError(
                new ServiceImpl(request.keyStoreRef), error);
        SdkLogger.log(3, SdkLogger.joinMessage(new String[]{"getSecureData", "onError"})
                + " - " + error.toString());
    }
}
