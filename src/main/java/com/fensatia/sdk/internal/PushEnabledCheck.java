/*
 * Condition that holds while connectCount is below 4 and the shared config, created on demand, has
 * a messaging id.
 */
package com.fensatia.sdk.internal;

final class PushEnabledCheck implements Condition {

    final ConnectionManager manager;

    PushEnabledCheck(ConnectionManager impl) {
        this.manager = impl;
    }

    @Override
    public final boolean isMet() {
        return 4 > manager.connectCount.get() &&

                ConnectionManager.getConfig().getGoogleCloudMessagingId() != null;
    }

}
