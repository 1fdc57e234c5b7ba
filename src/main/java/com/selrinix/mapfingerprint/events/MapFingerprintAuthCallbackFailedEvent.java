package com.selrinix.mapfingerprint.events;

/**
 * Message Pump Event.
 */
public class MapFingerprintAuthCallbackFailedEvent extends AbstractFingerprintAuthCallbackEvent {

    

}
