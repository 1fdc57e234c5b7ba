/*
 * Called with a connection context on connect and again on disconnect.
 */
package com.fensatia.sdk.listener;

import com.fensatia.sdk.ConnectionContext;

public interface ConnectionListener {
    void onConnected(ConnectionContext context);

    void onDisconnected(ConnectionContext context);
}
