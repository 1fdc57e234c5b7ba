/*
 * Runnable that connect posts to callbackExecutor when the connection is already up; run only
 * reports success to this one callback.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.callback.ConnectCallback;

final class ConnectSuccessNotifier implements Runnable {

    final ConnectionManager manager;
    final ConnectCallback callback;


    ConnectSuccessNotifier(ConnectionManager impl, ConnectCallback callback) {
        this.manager = impl;
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.onSuccess();
    }

}
