/*
 * Runnable that onDisconnected posts to callbackExecutor; it passes the manager's live state, so
 * the listener sees state as it is when run executes.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.listener.ConnectionListener;

final class DisconnectNotifier implements Runnable {

    final ConnectionManager manager;
    final ConnectionListener listener;


    DisconnectNotifier(ConnectionManager impl, ConnectionListener listener) {
        this.manager = impl;
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.onDisconnected(manager.state);
    }

}
