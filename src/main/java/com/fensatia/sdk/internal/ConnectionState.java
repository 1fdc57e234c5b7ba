/*
 * Holds the connection's latest action and event, starting as NO_ACTION and SDK_READY. The fields
 * are package-private, so code in this package can update them directly.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.ConnectionContext;

public final class ConnectionState implements ConnectionContext {

    ConnectionContext.Action action;
    ConnectionContext.Event event;

    ConnectionState() {
        super();
        this.action = Action.NO_ACTION;
        this.event = Event.SDK_READY;
    }

    @Override
    public final Action getAction() {
        return this.action;
    }

    @Override
    public final Event getEvent() {
        return this.event;
    }

    @Override
    public final String toString() {
        return "ConnectionContext{" +
            "action=" + action + ", event=" + event + '}';
    }
}
