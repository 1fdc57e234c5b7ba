/*
 * Hands a delivered auth to the app listener. The registration is looked up when run() executes,
 * so the service wraps whatever registration is stored under the id at that moment.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.listener.AuthListener;

final class AuthReceivedTask implements Runnable {

    final AuthDispatcher outer;
    final String registrationId;
    final AuthListener listener;
    final AuthImpl auth;

    AuthReceivedTask(AuthDispatcher outer, String registrationId, AuthListener listener, AuthImpl auth) {
        super();
        this.outer = outer;
        this.registrationId = registrationId;
        this.listener = listener;
        this.auth = auth;
    }

    @Override
    public final void run() {
        ServiceImpl service = new ServiceImpl(outer.connectionManager.getRegistration(this.registrationId));
        listener.onAuthReceived(service, auth);
    }
}
