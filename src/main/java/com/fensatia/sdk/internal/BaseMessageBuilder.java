package com.fensatia.sdk.internal;

import java.util.Vector;

/** Request dispatcher of a service channel that hands application messages to its listener. */
abstract class BaseMessageBuilder extends RequestDispatcher {
    final MessageListener listener;

    BaseMessageBuilder(MessageListener listener) {
        super(() -> null);
        this.listener = listener;
    }

    @Override
    boolean handleMessage(Vector vector) {
        return listener.handleMessage(vector);
    }
}
