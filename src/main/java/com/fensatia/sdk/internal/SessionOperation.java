/*
 * Base class for operations bound to a ConnectionManager. It passes the manager's serverConnection
 * up to TimedOperation and keeps the manager and its engine for subclasses to use.
 */
package com.fensatia.sdk.internal;

abstract class SessionOperation extends TimedOperation {
    protected final ConnectionManager session;
    /**
     * Taken from the manager's engine at construction. Subclasses build their payloads from it.
     */
    protected final AuthProvider storage;

    SessionOperation(ConnectionManager connectionManager) {
        super(connectionManager.serverConnection);
        this.session = connectionManager;
        this.storage = connectionManager.engine;
    }
}
