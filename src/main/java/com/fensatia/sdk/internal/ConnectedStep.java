/*
 * Step that marks the connection established: it clears the pending action, raises connectCount to
 * 3, notifies the ConnectionListener and then answers every queued connect callback.
 */
package com.fensatia.sdk.internal;

import android.util.Log;

import com.fensatia.sdk.ConnectionContext;
import com.fensatia.sdk.listener.ConnectionListener;

final class ConnectedStep extends Step {

    final ConnectionManager manager;


    ConnectedStep(ConnectionManager impl) {
        this.manager = impl;
    }

    @Override
    final void execute() {
        manager.state.action = ConnectionContext.Action.NO_ACTION;

        // The listener hears about phase 3 only on the first pass; queued callbacks are answered
        // even when already connected.
        if (3 > manager.connectCount.get()) {
            manager.connectCount.set(3);

            SdkLogger.log(Log.DEBUG,

                    "onConnected");

            ConnectionListener listener = ListenerRegistry.getConnectionListener();
            if (listener != null)
                listener.onConnected(manager.state);
        }

        manager.connectCallbacks.onSuccess();
    }

}
