/*
 * Receives the three outcome events that the prompt's callback posts on the EventBus.
 */
package com.selrinix.mapfingerprint.interfaces;

import com.selrinix.mapfingerprint.events.MapFingerprintAuthCallbackErrorEvent;
import com.selrinix.mapfingerprint.events.MapFingerprintAuthCallbackFailedEvent;
import com.selrinix.mapfingerprint.events.MapFingerprintAuthCallbackSucceededEvent;

/**
 * Receiver of the events that the prompt's callback posts.
 */
public interface MapFingerprintCallbackInterface {

    /**
     * A prompt error also arrives as an errored succeeded event, so one error reaches both
     * methods.
     */
    void handleAuthCallbackError(MapFingerprintAuthCallbackErrorEvent event);

    /**
     * A finger that is not recognised; the prompt stays open.
     */
    void handleAuthCallbackFailed(MapFingerprintAuthCallbackFailedEvent event);

    void handleAuthCallbackSucceeded(MapFingerprintAuthCallbackSucceededEvent succeeded);
}
