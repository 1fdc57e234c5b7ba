/*
 * Socket connection that keeps timed operations in per-id FIFO lists. scheduleOperation arms each
 * operation's timeout, queues it, and sends its request unless another with the same id is
 * waiting. takeOperations later drains a list, for both removeOperations and OperationTimeoutTask.
 * The map is guarded by this object's monitor.
 */
package com.fensatia.sdk.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class OperationQueue extends SocketConnection {

    private final Map<Object, LinkedList<TimedOperation>> pendingOperations = new HashMap<>();

    OperationQueue(SocketConnection connection, String namespace, RequestDispatcher requestDispatcher,
                   MessageCodec codec, CertificateStore certificateStore, ClientHandshake flow) {
        super(connection, namespace, requestDispatcher, codec, certificateStore, flow);
    }

    final synchronized int scheduleOperation(TimedOperation operation) {
        final Object operationId = operation.buildRequest();
        operation.schedule(new OperationTimeoutTask(this, operationId));
        final boolean scheduled = enqueueOperation(operation);
        if (scheduled && operation.isFinished()) {
            // queued behind another pending operation with the same id
            return 0;
        }

        // The return value is whatever send() reports for the built result; 0 marks an operation
        // left queued without sending.
        return send(operation.buildResult());
    }

    final List<TimedOperation> removeOperations(Object operationId) {
        List<TimedOperation> pendingOps = takeOperations(operationId);

        for (final TimedOperation op : pendingOps) {
            // Timers are cancelled outside the queue lock, after the operations have already left
            // the map.
            op.timer.cancel();
        }

        return pendingOps;
    }

    private synchronized boolean enqueueOperation(TimedOperation operation) {
        final Object operationId = operation.buildRequest();
        if (operationId == null)
            throw new IllegalArgumentException("operationId is null");

        LinkedList<TimedOperation> pendingOps = this.pendingOperations.get(operationId);
        if (pendingOps == null) {
            pendingOps = new LinkedList<>();
            this.pendingOperations.put(operationId, pendingOps);
        }

        // A first operation for id X makes the list size 1 and returns false. A second one for X
        // makes it 2 and returns true.
        pendingOps.offer(operation);

        // true when another operation with the same id was already pending
        return pendingOps.size() > 1;
    }

    synchronized List<TimedOperation> takeOperations(Object operationId) {
        if (operationId == null)
            throw new IllegalArgumentException("operationId is null");

        final LinkedList<TimedOperation> operations = this.pendingOperations.get(operationId);
        final List<TimedOperation> taken;

        // An absent or empty list yields an empty result. A list emptied here stays in the map
        // under its id.
        if (operations != null && operations.peek() != null) {
            taken = new ArrayList<>(1);
            if (operations.peek().isFinished()) {
                // head is finished: take all queued operations
                taken.addAll(operations);
                operations.clear();
            } else
                // take only the head operation
                taken.add(operations.poll());
        } else
            taken = new ArrayList<>(0);

        return taken;
    }

    @Override
    protected final void shutdown() {
        try {
            super.shutdown();
        } catch (Exception ex) {
        }
    }
}
