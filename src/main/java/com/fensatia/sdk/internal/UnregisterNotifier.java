/*
 * Runnable that marks the flow as having no host, logs the unregistration, then passes a new
 * ServiceImpl for the flow to the RegisterListener if one exists. Because hasHost is cleared
 * before notifying, the listener already sees the flow without a host.
 */
package com.fensatia.sdk.internal;

import android.util.Log;

import com.fensatia.sdk.listener.RegisterListener;

final class UnregisterNotifier implements Runnable {

    final ConnectionManager manager;
    final ConnectionFlow flow;
    UnregisterNotifier(ConnectionManager impl, ConnectionFlow regImpl) {
        this.manager = impl;
        this.flow = regImpl;
    }

    @Override
    public final void run() {
        flow.hasHost = false;

        SdkLogger.log(Log.DEBUG,

                "onUnregister");

        final RegisterListener listener = ListenerRegistry.getRegisterListener();
        if (listener != null)
            listener.onUnregister(new ServiceImpl(flow));
    }

}
