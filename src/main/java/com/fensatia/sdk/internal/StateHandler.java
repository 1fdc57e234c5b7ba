/*
 * Exposes an active flag and an observer told of its new and previous values.
 */
package com.fensatia.sdk.internal;

public interface StateHandler {
    boolean isActive();

    void setObserver(Observer observer);

    public interface Observer {
        void onChanged(boolean active, boolean wasActive);
    }
}
