package com.selrinix.mapfingerprint.events;

/**
 * Message Pump Event.
 */
public class MapFingerprintAuthCallbackErrorEvent extends AbstractFingerprintAuthCallbackEvent {

    

}
