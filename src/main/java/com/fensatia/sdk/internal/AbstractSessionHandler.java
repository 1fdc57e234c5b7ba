package com.fensatia.sdk.internal;

import java.util.Vector;

/** Request dispatcher of the main channel that hands application messages to its MessageCallback. */
abstract class AbstractSessionHandler extends RequestDispatcher {
    final MessageCallback handler;

    AbstractSessionHandler(MessageCallback handler) {
        super(handler);
        this.handler = handler;
    }

    @Override
    boolean handleMessage(Vector vector) {
        return handler.handleMessage(vector);
    }
}
