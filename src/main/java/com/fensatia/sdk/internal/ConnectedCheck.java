/*
 * Condition that holds while connectCount is below 3, that is, before ConnectedStep marks the
 * connection established.
 */
package com.fensatia.sdk.internal;

final class ConnectedCheck implements Condition {

    final ConnectionManager manager;

    ConnectedCheck(ConnectionManager impl) {
        this.manager = impl;
    }

    @Override
    public final boolean isMet() {
        return 3 > manager.connectCount.get();
    }

}
