/*
 * Receives callbacks from the auth state machine and turns each into work on a thread or request
 * chain. Incoming events and requests run as fetch tasks. A delivered auth either gets an
 * automatic positive answer or goes to the registered app listener on the callback executor.
 * Answers and errors go through a SendAuthAnswerTask, which is built with a certificate lookup for
 * the auth's session.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.Auth;
import com.fensatia.sdk.Button;
import com.fensatia.sdk.Service;
import com.fensatia.sdk.callback.AuthAnswerCallback;
import com.fensatia.sdk.listener.AuthListener;

final class AuthDispatcher implements AuthStateMachine.AuthListener2 {

    final ConnectionManager connectionManager;
    private final UiExecutor uiExecutor;
    private final CallbackExecutor executor;
    private final CertificateStore certificateStore;
    private final RecordStoreManager recordStoreManager;
    private final BlockTransform blockTransform;
    private final ClientInfo clientInfo;

    AuthDispatcher(ConnectionManager connectionManager, UiExecutor uiExecutor, CallbackExecutor executor,
                   CertificateStore certificateStore, RecordStoreManager recordStoreManager, BlockTransform blockTransform,
                   ClientInfo clientInfo) {
        super();
        this.connectionManager = connectionManager;
        this.uiExecutor = uiExecutor;
        this.executor = executor;
        this.certificateStore = certificateStore;
        this.recordStoreManager = recordStoreManager;
        this.blockTransform = blockTransform;
        this.clientInfo = clientInfo;
    }

    @Override
    public final void notifyState(AuthEvent event) {
        // run() is called directly, so the fetch happens on the thread that reported the state.
        new AsyncFetchTask(connectionManager, event).run();
    }

    @Override
    public final void sendRequest(String registrationId, Notice notice) {
        // The registration must exist for this id, because its request chain is dereferenced at
        // once. The fetch is appended to the chain as the last step before running.
        ConnectionFlow connection = this.connectionManager.getRegistration(registrationId);
        connection.buildChain().setNext(new FetchTask(connection, notice)).run();
    }

    @Override
    public final void notifyDelivered(final String registrationId, final AuthImpl auth) {

        // An auth needing a dual answer is answered without asking the app. The first button whose
        // role is "positive" is selected and later ones are ignored; if none matches, nothing is
        // selected before authenticating.
        if (auth.requiresDualAnswer) {
            for (Button button : auth.getButtons()) {
                if (button.getRole().equals("positive")) {
                    button.select();
                    break;
                }
            }

            // Authentication runs on the UI executor with a callback that ignores both success and
            // error, so the outcome of this automatic answer is not reported further.
            uiExecutor.execute(() -> connectionManager.authenticate(auth, new AuthAnswerCallback() {
                @Override
                public void onSuccess(Service service, Auth answeredAuth) {
                }

                @Override
                public void onError(Service service, com.fensatia.sdk.Error error, Auth erredAuth) {
                }
            }));
        } else {
            final AuthListener listener = ListenerRegistry.getAuthListener();
            // With no listener registered, the delivered auth is not passed anywhere.
            if (listener != null) {
                executor.execute(new AuthReceivedTask(this, registrationId, listener, auth));
            }
        }
    }

    @Override
    public final void notifyError(AuthImpl auth,
                                  DeviceSink store,
                                  AuthAnswerCallback callback,
                                  com.fensatia.sdk.Error error) {
        ConnectionFlow connection = auth.session;
        // The certificate lookup is keyed by the session's request id, as in notifyAnswered. Here
        // the error is reported through fail() at once instead of running on the request chain.
        CertificateRequestBuilder request = new CertificateRequestBuilder(connection.request.id,
                recordStoreManager, blockTransform);
        new SendAuthAnswerTask(connection, callback, auth, store, certificateStore, request, executor, clientInfo).fail(error);
    }

    @Override
    public final void notifyAnswered(AuthImpl auth,
                                     DeviceSink store,
                                     AuthAnswerCallback callback) {
        ConnectionFlow connection = auth.session;
        CertificateRequestBuilder request = new CertificateRequestBuilder(connection.request.id,
                recordStoreManager, blockTransform);
        SendAuthAnswerTask task = new SendAuthAnswerTask(connection, callback, auth, store,
                certificateStore, request, executor, clientInfo);
        connection.buildChain().setNext(task).run();
    }
}
