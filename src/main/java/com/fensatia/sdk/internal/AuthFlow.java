/*
 * Contract for an authentication step: a readiness check, a reset, and performing an
 * authentication.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.callback.AuthAnswerCallback;

public interface AuthFlow {
    boolean isReady();

    void reset();

    void authenticate
        (AuthImpl auth, AuthAnswerCallback callback, AuthStateMachine authManager, ClientHandshake capsule);
}
