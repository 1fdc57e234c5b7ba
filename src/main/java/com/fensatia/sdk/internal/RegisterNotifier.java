/*
 * Step that logs a registration and passes a new ServiceImpl wrapping the flow to the
 * RegisterListener when one is registered; with no listener it only logs.
 */
package com.fensatia.sdk.internal;

import android.util.Log;

import com.fensatia.sdk.listener.RegisterListener;

final class RegisterNotifier extends Step {

    final ConnectionManager manager;
    final ConnectionFlow flow;

    RegisterNotifier(ConnectionManager impl, ConnectionFlow regImpl) {
        this.manager = impl;
        this.flow = regImpl;
    }

    @Override
    final void execute() {
        SdkLogger.log(Log.DEBUG,

                "onRegister");

        RegisterListener listener = ListenerRegistry.getRegisterListener();
        if (listener != null)
            listener.onRegister(new ServiceImpl(flow));
    }

}
