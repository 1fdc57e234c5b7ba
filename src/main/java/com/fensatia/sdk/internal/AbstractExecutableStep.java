package com.fensatia.sdk.internal;

/**
 * A step whose work is to insert a newly created step between itself and its
 * current next step.
 */
abstract class AbstractExecutableStep extends Step {
    abstract Step createNext();

    @Override
    final void execute() {
        final Step next = this.createNext();
        // Linking the new step to the old next must come first, or the old next would be lost. For
        // A→C this gives A→B→C, so B runs next.
        next.setNext(this.next);
        this.setNext(next);
    }
}
