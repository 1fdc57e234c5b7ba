package com.fensatia.sdk.internal;

import com.fensatia.sdk.Error;
import com.fensatia.sdk.callback.AuthAnswerCallback;

/**
 * <p>A state machine for the life cycle of a single {@link AuthImpl}.  It is in one of the following states:</p>
 * <dl>
 * <dt>{@link IdleState}
 * <dd>Waiting for an {@link AuthImpl} to be delivered.
 * <dt>{@link DeliveredState}
 * <dd>Waiting for the app to answer the {@link AuthImpl}.
 * <dt>{@link AwaitingAnswerState}
 * <dd>Waiting for the server to respond to the answer to the {@link AuthImpl}.
 * </dl>
 *
 * <p>This object is event-driven.  There is a state transition every time {@link #handleEvent}
 * is run.</p>
 *
 * @see AuthEvent
 */
public final class AuthStateMachine {
    /**
     * The current state; replaced on every call to {@link #handleEvent}.
     */
    State state;

    /**
     * Receives state changes and the results of answers.
     */
    final AuthListener2 listener;
    final RequestFactory requestFactory;




    /**
     * Starts idle: no auth is in hand until an AuthRequestEvent is accepted.
     */
    AuthStateMachine(AuthListener2 listener, RequestFactory cp) {
        this.listener = listener;
        requestFactory = cp;
        this.state = new IdleState();
    }

    /**
     * <p>Lets the current state handle the given event and moves to the state it returns.</p>
     *
     * @param event a wrapper that contains all the input data required by the current state
     */
    public synchronized void handleEvent(final Event event) {
        // Synchronized, so events from several threads are handled one at a time, and each sees
        // the state the previous one left.
        state = state.handle(event);
    }

    /**
     * Changes the given record in place, so the listener sees "started". The owner gets a Notice
     * that carries only the auth id.
     */
    final void notifyStarted(AuthEvent auth) {
        auth.state = "started";
        Notice notice = new Notice();
        notice.reason = auth.authId;
        listener.sendRequest(auth.serviceId, notice);
        listener.notifyState(auth);
    }

    /**
     * <p>A state of this machine.</p>
     */
    abstract class State {
        /**
         * <p>State transition method, unique to each state.</p>
         *
         * @param event a wrapper that contains all the input data required by the current state
         *
         * @return the state to which to transition, possibly this one
         */
        abstract State handle(Event event);
    }

    /**
     * No auth in hand. Only an AuthRequestEvent that passes the challenge check leaves this state.
     * ReplyEvent and UnavailableEvent are reported, but the machine stays idle.
     */
    final class IdleState extends State {
        @Override
        State handle(Event event) {
            // an auth has started; report it
            if (event instanceof ReplyEvent) {
                notifyStarted(((ReplyEvent) event).authState);
            }
            // the auth can no longer be answered
            else if (event instanceof UnavailableEvent) {
                AuthEvent auth = ((UnavailableEvent) event).authState;

                auth.state = "auth_unavailable";
                listener.notifyState(auth);
            }
            // a new Auth arrived; check that it can be answered and notify the app
            else if (event instanceof AuthRequestEvent) {
                AuthImpl auth = ((AuthRequestEvent) event).auth;

                // the state record that is reported to the listener
                AuthEvent authState = new AuthEvent();
                authState.serviceId = auth.session.request.id;
                authState.authId = auth.getId();

                // A non-zero status means the auth cannot be answered. The listener gets
                // "auth_unavailable", then an answer with that result and a null callback, and the
                // machine stays idle.
                DeviceSink result = requestFactory.createChallenge(auth.ownerName, auth.session.request.id);
                if (result.code != 0) {
                    authState.state = "auth_unavailable";
                    listener.notifyState(authState);
                    listener.notifyAnswered(auth, result, null);
                    return this;
                }

                // The app is told first, then the listener gets "delivered". That same record is
                // carried into DeliveredState.
                listener.notifyDelivered(authState.serviceId, auth);
                authState.state = "delivered";
                listener.notifyState(authState);

                return new DeliveredState(authState);
            }
            // no auth is pending, so any answer is invalid
            else if (event instanceof AnswerEvent) {
                AnswerEvent answer = (AnswerEvent) event;
                DeviceSink result = new DeviceSink();
                listener.notifyError(answer.auth, result, answer.callback, Error.AUTH_INVALID);
            }

            return this;
        }
    }

    /**
     * One auth is delivered and waits for the app's answer. An event matches only if both owner
     * name and auth id agree. With a null authState, no answer and no ReplyEvent can match.
     */
    final class DeliveredState extends State {
        final AuthEvent authState;

        DeliveredState(AuthEvent authState) {
            this.authState = authState;
        }

        @Override
        State handle(Event event) {
            // the app answered an Auth
            if (event instanceof AnswerEvent) {
                AnswerEvent answer = (AnswerEvent) event;

                DeviceSink result = new DeviceSink();

                // An error already carried by the event is kept as is. AUTH_INVALID is set only
                // when there is none and the answer names another owner or id.
                Error error = answer.error;
                // an answer to any auth other than the delivered one is invalid
                if (error == null && (authState == null || !authState.serviceId.equals(answer.auth.session.request.id) || !authState.authId.equals(answer.auth.getId())))
                    error = Error.AUTH_INVALID;

                // The listener hears of the answer before the "answered" state. The same record
                // then moves on.
                if (error == null) {
                    authState.state = "answered";
                    listener.notifyAnswered(answer.auth, result, answer.callback);
                    listener.notifyState(authState);

                    return new AwaitingAnswerState(authState);
                }
                else {
                    listener.notifyError(answer.auth, result, answer.callback, error);
                }
            }
            // the delivered auth started again
            else if (event instanceof ReplyEvent) {
                // A ReplyEvent for any other auth is ignored, and this auth stays delivered.
                if (authState != null && authState.serviceId.equals(((ReplyEvent) event).authState.serviceId) && authState.authId.equals(((ReplyEvent) event).authState.authId)) {
                    notifyStarted(((ReplyEvent) event).authState);
                    return new IdleState();
                }
            }
            // this event is unrelated to the Auth we have in hand
            return this;
        }
    }

    /**
     * The answer is submitted. The machine waits for the server's ResponseEvent or ErrorEvent for
     * the same owner and id.
     */
    final class AwaitingAnswerState extends State {
        final AuthEvent authState;

        AwaitingAnswerState(AuthEvent authState) {
            this.authState = authState;
        }

        @Override
        State handle(Event event) {
            // the auth in hand was answered already; any other is invalid
            if (event instanceof AnswerEvent) {
                AnswerEvent answer = (AnswerEvent) event;
                DeviceSink result = new DeviceSink();
                Error error;
                // A repeated answer to this auth is rejected as already answered, and any other as
                // invalid. Either way the state does not change.
                if (authState != null && authState.serviceId.equals(answer.auth.session.request.id) && authState.authId.equals(answer.auth.getId()))
                    error = Error.AUTH_ALREADY_ANSWERED;
                else
                    error = Error.AUTH_INVALID;
                listener.notifyError(answer.auth, result, answer.callback, error);
            }
            // the auth in hand started again
            else if (event instanceof ReplyEvent) {
                if (authState != null && authState.serviceId.equals(((ReplyEvent) event).authState.serviceId) && authState.authId.equals(((ReplyEvent) event).authState.authId)) {
                    notifyStarted(((ReplyEvent) event).authState);
                    return new IdleState();
                }
            }
            // the server responded to the answer
            else if (event instanceof ResponseEvent) {
                ResponseEvent responseEvent = (ResponseEvent) event;
                if (authState != null && authState.serviceId.equals(responseEvent.authState.serviceId) && authState.authId.equals(responseEvent.authState.authId)) {
                    // The submission learns of success before the listener sees "responded".
                    responseEvent.response.deliverSuccess();
                    authState.state = "responded";
                    listener.notifyState(authState);
                    return new IdleState();
                }
            }
            // the answer failed
            else if (event instanceof ErrorEvent) {
                ErrorEvent errorEvent = (ErrorEvent) event;
                // ErrorEvent carries no AuthEvent, so the submission's owner name and auth id are
                // matched instead.
                if (authState != null && authState.serviceId.equals(errorEvent.response.getTag()) && authState.authId.equals(errorEvent.response.request.getId())) {
                    // The submission always receives the error. Only AUTH_INVALID and
                    // OPERATION_TIMED_OUT change the state; any other error falls through and
                    // keeps waiting here.
                    errorEvent.response.fail(errorEvent.error);
                    switch (errorEvent.error) {
                        // the auth can no longer be answered
                        case AUTH_INVALID:
                            authState.state = "auth_unavailable";
                            listener.notifyState(authState);
                            return new IdleState();
                        // the auth may be answered again
                        case OPERATION_TIMED_OUT:
                            // The same record is reused, so a new answer to this auth is accepted
                            // again.
                            return new DeliveredState(authState);
                    }
                }
            }
            return this;
        }
    }

    static final class ReplyEvent implements Event {
        final AuthEvent authState;

        ReplyEvent(AuthEvent authState) {
            this.authState = authState;
        }
    }

    static final class AuthRequestEvent implements Event {
        final AuthImpl auth;

        AuthRequestEvent(AuthImpl auth) {
            this.auth = auth;
        }
    }

    static final class UnavailableEvent implements Event {
        final AuthEvent authState;

        UnavailableEvent(AuthEvent authState) {
            this.authState = authState;
        }
    }

    static final class ErrorEvent implements Event {
        final SendAuthAnswerTask response;
        final Error error;

        ErrorEvent(SendAuthAnswerTask response, Error error) {
            this.response = response;
            this.error = error;
        }
    }

    static final class ResponseEvent implements Event {
        final SendAuthAnswerTask response;
        final AuthEvent authState;

        ResponseEvent(SendAuthAnswerTask response, AuthEvent authState) {
            this.response = response;
            this.authState = authState;
        }
    }

    /**
     * The three-argument form lets a caller reject an answer with a chosen error. Only
     * DeliveredState reads that error, and it then skips the match check. The other states ignore
     * it.
     */
    public static final class AnswerEvent implements Event {
        final AuthImpl auth;
        final AuthAnswerCallback callback;
        final Error error;

        public AnswerEvent(AuthImpl auth, AuthAnswerCallback callback) {
            this.auth = auth;
            this.callback = callback;
            error = null;
        }

        public AnswerEvent(AuthImpl auth, AuthAnswerCallback callback, Error error) {
            this.auth = auth;
            this.callback = callback;
            this.error = error;
        }
    }

    /**
     * <p>Denotes a piece of data sent to a {@link State}-specific {@link State#handle}.</p>
     */
    public interface Event {
    }

    interface AuthListener2 {
        void sendRequest(String ownerName, Notice notice);

        void notifyError(AuthImpl auth, DeviceSink result, AuthAnswerCallback callback, Error error);

        void notifyAnswered(AuthImpl auth, DeviceSink result, AuthAnswerCallback callback);

        void notifyDelivered(String ownerName, AuthImpl auth);

        void notifyState(AuthEvent auth);
    }

    interface RequestFactory {
        DeviceSink createChallenge(String service, String owner);
    }
}
