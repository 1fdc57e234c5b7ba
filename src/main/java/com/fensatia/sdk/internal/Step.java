package com.fensatia.sdk.internal;

import com.fensatia.sdk.Error;

/**
 * <p>A step in a chain of steps that run one after another.</p>
 */
abstract class Step implements Runnable {
    protected Object result;
    protected Step next;
    protected Step parent;
    protected Condition condition;
    protected CallbackExecutor dispatcher;
    protected boolean finished;

    @Override
    public void run() {
        // Running any linked step runs the chain from its head instead.
        if (this.parent != null) {
            this.parent.run();
            return;
        }
        // A step whose condition does not hold is skipped.
        if (this.condition != null) {
            int conditionCode = 0;
            // A failed check skips execute but still moves on to the next step.
            if (!this.condition.isMet()) {
                conditionCode = 1;
            }
            if (conditionCode != 0) {
                this.runNext(null);
                return;
            }
        }
        if (this.dispatcher != null) {
            // The step's work and the move to the next step both happen on the dispatcher; run
            // returns at once.
            this.dispatcher.execute(new Runnable() {
                @Override
                public final void run() {
                    Step.this.execute();
                    if (Step.this.finished) {
                        return;
                    }
                    Step.this.proceed();
                }
            });
            return;
        }
        this.execute();
        // A finished step stops here; the chain moves on only when runNext or fail is called on
        // it.
        if (this.finished) {
            return;
        }
        this.runNext(null);
    }

    final void proceed() {
        this.runNext(null);
    }

    final void runNext(final Object result) {
        final Step next = this.next;
        if (next == null) {
            return;
        }
        // Clearing parent first keeps next.run from jumping back to this step and recursing
        // forever.
        next.parent = null;
        next.result = result;
        next.run();
        // Unlinking afterwards makes a second runNext on this step do nothing.
        this.next = null;
    }

    /**
     * Sets next step, and in the same time assigning a "parent" step
     *
     * @param next next step
     * @return same next step it this call
     */
    final Step setNext(final Step next) {
        (this.next = next).parent = this;
        return next;
    }

    final Step setDispatcher(final CallbackExecutor dispatcher) {
        this.dispatcher = dispatcher;
        return this;
    }

    final Step setCondition(final Condition condition) {
        this.condition = condition;
        return this;
    }

    final Step markFinished() {
        this.finished = true;
        return this;
    }

    void fail(final Error error) {
        // Errors are handed down the chain; with no next step they are dropped.
        if (this.next == null) {
            return;
        }
        this.next.fail(error);
        this.next = null;
    }

    /**
     * Does this step's own work.
     */
    abstract void execute();
}
