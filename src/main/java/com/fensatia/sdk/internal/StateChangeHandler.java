/*
 * Runs on the UI executor for each change StateListener lets through, choosing by authPending.
 * Active while pending disconnects at once. Background while not pending cancels a pending delayed
 * disconnect and connects with DATA. Not background while pending schedules DelayedConnectTask in
 * 3000 ms. Other combinations do nothing. Example: active false, background false, pending true
 * clears the flag and disconnects three seconds later.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.ConnectionContext;

final class StateChangeHandler implements Runnable {

    final ConnectionManager.StateListener listener;
    final boolean first;
    final boolean second;


    StateChangeHandler(ConnectionManager.StateListener listener, boolean active, boolean background) {
        this.listener = listener;
        first = active;
        second = background;
    }

    @Override
    final public void run() {
        if (first) {
            if (listener.owner.authPending) {

                listener.owner.authPending = false;

                listener.owner.disconnect(ConnectionContext.Action.CONNECTING, ConnectionContext.Event.NO_DATA);
                return;
            }
        }

        if (second || !listener.owner.authPending) {
            if (second) {
                if (!listener.owner.authPending) {
                    if (listener.owner.reconnectTask != null) {
                        listener.owner.reconnectTask.cancel();
                        listener.owner.reconnectTask = null;
                    }
                    listener.owner.authPending = true;
                    listener.owner.connect(ConnectionContext.Action.CONNECTING, ConnectionContext.Event.DATA, null);
                }
            }
            return;
        }

        // Disconnect after a short delay.
        listener.owner.authPending = false;
        listener.owner.reconnectTask = new DelayedConnectTask(listener);
        listener.owner.timer.schedule(listener.owner.reconnectTask, ConnectionManager.retryDelayMillis);
    }

}
