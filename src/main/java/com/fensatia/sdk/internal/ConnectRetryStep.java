/*
 * Step that makes sure a server certificate is present before the socket is opened: it fetches one
 * when messageQueue has none, then proceeds. Failed fetches are retried. After the third failure
 * it marks a reconnect, resets the connection phase, schedules a ReconnectTask and passes the
 * error on through Step.fail.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.ConnectionContext;
import com.fensatia.sdk.Error;

final class ConnectRetryStep extends Step {

    final ConnectionManager owner;

    private final int maxRetries;
    private int retryCount;

    ConnectRetryStep(ConnectionManager manager) {
        owner = manager;
        maxRetries = 3;
        retryCount = 0;
    }

    @Override
    final void execute() {
        if (owner.messageQueue.getCertificate() == null) {
            try {
                owner.responseProcessor.fetchCertificate();
                proceed();
            } catch (Exception e) {
                e.getMessage();
                fail(Error.OPERATION_TIMED_OUT);
            }
        } else {
            proceed();
        }
    }

    @Override
    final void fail(Error error) {

        // The pre-increment counts this failure first, so failures 1 and 2 rerun execute and the
        // third gives up (3 < 3 is false).
        if (++retryCount < maxRetries) {
            execute();
        } else {
            if (owner.state.getEvent() != ConnectionContext.Event.DISCONNECT_CALLED) {
                owner.state.action = ConnectionContext.Action.CONNECTING;
                owner.state.event = ConnectionContext.Event.RECONNECT;
            }

            owner.onDisconnected();

            if (owner.connectTask != null) {
                owner.connectTask.cancel();
                owner.connectTask = null;
            }

            if (owner.state.getAction() == ConnectionContext.Action.CONNECTING) {
                owner.connectTask = new ReconnectTask(owner);
                owner.timer.schedule(owner.connectTask, ConnectionManager.connectTimeoutMillis);
            }

            super.fail(error);
        }
    }
}
