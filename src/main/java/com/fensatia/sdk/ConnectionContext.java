/*
 * Pairs a connection action with the event behind it, as TransaktSDK passes them to connect and
 * disconnect.
 */
package com.fensatia.sdk;

public interface ConnectionContext {
    enum Action { NO_ACTION, CONNECTING }

    enum Event { SDK_READY, DATA, NO_DATA, RECONNECT, DISCONNECT_CALLED }

    Action getAction();

    Event getEvent();
}
