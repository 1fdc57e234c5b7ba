/*
 * Step that sets connectCount to 2, the phase after start2's 1; ConnectedCountCheck fails from
 * then on.
 */
package com.fensatia.sdk.internal;

final class StateUpdateStep extends Step {

    final ConnectionManager manager;

    StateUpdateStep(ConnectionManager impl) {
        this.manager = impl;
    }

    @Override
    final void execute() {
        manager.connectCount.set(2);
    }

}
