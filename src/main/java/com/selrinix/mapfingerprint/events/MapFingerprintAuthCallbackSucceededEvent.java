package com.selrinix.mapfingerprint.events;

/**
 * Message Pump Event.
 */
public class MapFingerprintAuthCallbackSucceededEvent extends AbstractFingerprintAuthCallbackEvent {

    

}
