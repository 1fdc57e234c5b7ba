/*
 * Condition that holds while connectCount is 0 or 1, that is, before StateUpdateStep sets it to 2.
 */
package com.fensatia.sdk.internal;

final class ConnectedCountCheck implements Condition {

    final ConnectionManager manager;


    ConnectedCountCheck(ConnectionManager impl) {
        this.manager = impl;
    }

    @Override
    public final boolean isMet() {
        return 2 > manager.connectCount.get();
    }

}
