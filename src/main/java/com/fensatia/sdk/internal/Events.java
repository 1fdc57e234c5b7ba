/*
 * Posts prompt events to the state machine: post hands an event straight to handleEvent on the
 * calling thread. AnswerEvent carries a prompt together with a ConnectionFlow.
 */
package com.fensatia.sdk.internal;

/** Posts prompt events to the auth state machine. */
final class Events {
    private final AuthStateMachine machine;

    Events(AuthStateMachine machine) {
        this.machine = machine;
    }

    void post(AuthStateMachine.Event event) {
        machine.handleEvent(event);
    }

    static final class AnswerEvent implements AuthStateMachine.Event {
        final AnswerFlow.Prompt request;
        final ConnectionFlow session;

        AnswerEvent(AnswerFlow.Prompt request, ConnectionFlow session) {
            this.request = request;
            this.session = session;
        }
    }
}
