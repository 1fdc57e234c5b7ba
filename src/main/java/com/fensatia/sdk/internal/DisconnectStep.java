/*
 * Last step of the start2 chain; setting connectCount to 4 makes PushEnabledCheck fail.
 */
package com.fensatia.sdk.internal;

final class DisconnectStep extends Step {

    final ConnectionManager manager;

    DisconnectStep(ConnectionManager impl) {
        this.manager = impl;
    }

    @Override
    final void execute() {
        manager.connectCount.set(4);
    }

}
