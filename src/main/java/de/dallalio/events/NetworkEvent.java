package de.dallalio.events;

/**
 * Network states posted on the EventBus: a page asks for credentials, a reload is wanted, or the
 * bank host timed out.
 */
public enum NetworkEvent {
    UNAUTHORIZED,
    RELOAD,
    TIMEOUT
}
