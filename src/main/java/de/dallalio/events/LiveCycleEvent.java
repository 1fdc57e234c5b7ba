package de.dallalio.events;

/**
 * Lifecycle steps of MainActivity posted on the EventBus (the certificate check runs on create and
 * resume).
 */
public enum LiveCycleEvent {
    ON_CREATE,
    ON_RESUME,
    ON_DESTROY
}
