/*
 * Runnable that connect posts to callbackExecutor when stateChecker is inactive; it reports
 * SDK_NO_DATA to this one callback and not to queued ones.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.Error;
import com.fensatia.sdk.callback.ConnectCallback;

final class NoDataErrorNotifier implements Runnable {

    final ConnectionManager manager;
    final ConnectCallback callback;


    NoDataErrorNotifier(ConnectionManager impl, ConnectCallback callback) {
        this.manager = impl;
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.onError(Error.SDK_NO_DATA);
    }

}
