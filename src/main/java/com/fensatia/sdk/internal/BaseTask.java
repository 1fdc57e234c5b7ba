/*
 * Gives every task the connection flow and that flow's dispatcher as its message builder, and
 * passes the flow's task runner to TimedOperation.
 */
package com.fensatia.sdk.internal;

abstract class BaseTask extends TimedOperation {
    protected final ConnectionFlow context;

    protected final MessageBuilder services;

    BaseTask(ConnectionFlow context) {
        super(context.taskRunner);
        this.context = context;
        services = context.dispatcher;
    }
}
