package com.fensatia.sdk.internal;

import com.fensatia.sdk.callback.AuthAnswerCallback;

/**
 * Answers that need more than a button: a Prompt collects the user's text and its Callback posts
 * it as the request's result. Answers reaching authenticate go to the state machine.
 */
public final class AnswerFlow implements AuthFlow {
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void reset() {
    }

    @Override
    public void authenticate(AuthImpl auth, AuthAnswerCallback callback, AuthStateMachine authManager, ClientHandshake capsule) {
        authManager.handleEvent(new AuthStateMachine.AnswerEvent(auth, callback));
    }

    static final class TextAnswer {
        final String text;

        TextAnswer(String text) {
            this.text = text;
        }
    }

    /** A request for text; result holds the answer once given. */
    static final class Prompt {
        AnswerResult result;

        static final class Callback {
            Prompt request;
            Events events;
            ConnectionFlow session;
        }
    }
}
