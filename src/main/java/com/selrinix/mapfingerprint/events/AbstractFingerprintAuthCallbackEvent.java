/*
 * Carries one fingerprint request's outcome on the EventBus: the Context, the request model, an
 * event code and message, and an error flag. On the success path only the Context and model are
 * set, so code and message stay null and the flag stays false. Every error post fills all five
 * fields and sets the flag true.
 */
package com.selrinix.mapfingerprint.events;

import android.content.Context;

import com.selrinix.mapfingerprint.callback.MapFingerprintCallbackModel;

/**
 * Message Pump Event base: the request's model plus the outcome (error flag, code and message).
 */
public abstract class AbstractFingerprintAuthCallbackEvent {

    private Context context;
    private MapFingerprintCallbackModel mapFingerprintCallbackModel;
    private String eventCode;
    private String eventMessage;
    private boolean error = false;

    public Context getContext() { return context; }
    public void setContext(Context context) { this.context = context; }
    public MapFingerprintCallbackModel getMapFingerprintCallbackModel() { return mapFingerprintCallbackModel; }
    public void setMapFingerprintCallbackModel(MapFingerprintCallbackModel model) { this.mapFingerprintCallbackModel = model; }
    public String getEventCode() { return eventCode; }
    public void setEventCode(String eventCode) { this.eventCode = eventCode; }
    public String getEventMessage() { return eventMessage; }
    public void setEventMessage(String eventMessage) { this.eventMessage = eventMessage; }
    public boolean isError() { return error; }
    public void setError(boolean error) { this.error = error; }
}
