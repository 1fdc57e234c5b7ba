/*
 * Opens the server socket; any exception becomes SERVICE_UNAVAILABLE, which is delivered to every
 * callback queued in connectCallbacks and empties that queue.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.Error;

final class ConnectStep extends Step {

    final ConnectionManager owner;

    ConnectStep(ConnectionManager manager) {
        owner = manager;
    }

    @Override
    final void execute() {
        SocketConnection connection = owner.serverConnection;
        try {
            connection.open();
        } catch (Exception e) {
            fail(Error.SERVICE_UNAVAILABLE);
        }
    }

    @Override
    final void fail(Error error) {
        owner.connectCallbacks.onError(error);
    }

}
