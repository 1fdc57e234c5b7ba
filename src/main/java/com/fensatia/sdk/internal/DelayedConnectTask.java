/*
 * Timer task that StateChangeHandler schedules 3000 ms ahead; it disconnects with CONNECTING and
 * NO_DATA, so the action stays CONNECTING instead of being cleared.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.ConnectionContext;

import java.util.TimerTask;

final class DelayedConnectTask extends TimerTask {

    final ConnectionManager.StateListener listener;

    DelayedConnectTask(ConnectionManager.StateListener stateListener) {
        this.listener = stateListener;
    }

    @Override
    public final void run() {
        listener.owner.disconnect(ConnectionContext.Action.CONNECTING, ConnectionContext.Event.NO_DATA);
    }

}
