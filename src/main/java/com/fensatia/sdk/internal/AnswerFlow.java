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

            /**
             * Stores the entered text as the request's answer, then posts an AnswerEvent for that request and
             * session.
             */
            static final class TextSubmission implements Runnable {
                TextSubmission(AnswerFlow.Prompt.Callback callback, String str) {
                    this.outer = callback;
                    this.entry = str;
                }

                @Override
                public final void run() {
                    AnswerFlow.TextAnswer answer = new AnswerFlow.TextAnswer(this.entry);
                    // The result is set before posting so that event handlers can read it.
                    this.outer.request.result = new AnswerResult(answer, false);
                    this.outer.events.post(new Events.AnswerEvent(this.outer.request, this.outer.session));
                    int i = flowState + 91;
                    flowCounter = i % 128;
                    if (i % 2 != 0) {
                        return;
                    }
                    ((Object) null).hashCode();
                }

                private static int flowState;
                private static int  flowCounter = 1;
                final AnswerFlow.Prompt.Callback outer;
                final String entry;

            }
        }
    }
}