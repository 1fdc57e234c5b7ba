/*
 * Timer task that retries connect with CONNECTING and RECONNECT and no callback, so only callbacks
 * already queued hear the result; afterwards it cancels itself.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.ConnectionContext;

import java.util.TimerTask;

final class ReconnectTask extends TimerTask {

    final ConnectionManager manager;


    ReconnectTask(ConnectionManager impl) {
        this.manager = impl;
    }

    @Override
    public final void run() {
        manager.connect(ConnectionContext.Action.CONNECTING, ConnectionContext.Event.RECONNECT, null);
        cancel();
    }

}
