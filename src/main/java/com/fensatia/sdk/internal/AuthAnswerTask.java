/*
 * start posts one call to the app's listener through uiExecutor, passing the auth's fallbackState
 * and this task, which serves both as the AppMultifactorCallback and as the AuthContext whose
 * inherited name and value fields hold the answer. The callback, state machine and second executor
 * are stored, but start does not use them.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.callback.AppMultifactorCallback;
import com.fensatia.sdk.callback.AuthAnswerCallback;
import com.fensatia.sdk.listener.AppMultifactorListener;

/** Hands an auth's app-multifactor challenge to the app's listener on the UI executor. */
final class AuthAnswerTask extends AuthContext implements AppMultifactorCallback {
    final AuthAnswerCallback callback;
    final AppMultifactorListener listener;
    final AuthImpl auth;
    final AuthStateMachine stateMachine;
    final UiExecutor uiExecutor;
    final CallbackExecutor executor;

    AuthAnswerTask(AuthAnswerCallback callback, AppMultifactorListener listener, AuthImpl auth,
            AuthStateMachine stateMachine, UiExecutor uiExecutor, CallbackExecutor executor) {
        this.callback = callback;
        this.listener = listener;
        this.auth = auth;
        this.stateMachine = stateMachine;
        this.uiExecutor = uiExecutor;
        this.executor = executor;
    }

    @Override
    void start() {
        // Posted through uiExecutor rather than called inline; a null listener makes the posted
        // lambda throw when it runs.
        uiExecutor.execute(() -> listener.onAppMultifactor(auth.fallbackState, this));
    }
}
