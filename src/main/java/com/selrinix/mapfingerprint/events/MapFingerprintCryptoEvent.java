/*
 * Carries the outcome of a fingerprint crypto step as a mutable event holding a context, a
 * callback id, a message, an error flag and, optionally, whether the step encrypted or decrypted.
 * Four constructors fill different subsets of these fields, and setters let any field be changed
 * after construction.
 */
package com.selrinix.mapfingerprint.events;

import android.content.Context;

/**
 * Message Pump Event.
 *
 */
public class MapFingerprintCryptoEvent {

    /** {@link Context}.*/
    private Context context;

    /** Successful callback id. */
    private String callbackId;

    /** Message. */
    private String message;

    /** Error. */
    private boolean error = false;

    /** Crypt Method. */
    private CryptMethod cryptMethod;

    /**
     * Leaves cryptMethod null and error at its default false.
     */
    public MapFingerprintCryptoEvent(Context pContext, String pCallbackId, String pMessage) {
        this.context    = pContext;
        this.callbackId = pCallbackId;
        this.message    = pMessage;

    }

    /**
     * Error stays false, so this form is for non-error outcomes that name their method.
     */
    public MapFingerprintCryptoEvent(Context pContext, String pCallbackId, String pMessage, CryptMethod pCryptMethod) {
        this.context     = pContext;
        this.callbackId  = pCallbackId;
        this.message     = pMessage;
        this.cryptMethod = pCryptMethod;

    }

    /**
     * CryptMethod stays null here, so getCryptMethod returns null for events built this way.
     */
    public MapFingerprintCryptoEvent(Context pContext, String pCallbackId, String pMessage, boolean pError) {
        context         = pContext;
        callbackId      = pCallbackId;
        message         = pMessage;
        this.error       = pError;

    }

    /**
     * Error.
     */
    public MapFingerprintCryptoEvent(Context pContext, String pCallbackId, String pMessage, CryptMethod pCryptMethod, boolean pError) {
        context         = pContext;
        callbackId      = pCallbackId;
        message         = pMessage;
        cryptMethod     = pCryptMethod;
        this.error       = pError;

    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * False unless a constructor taking pError or setError supplied true.
     */
    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    /**
     * Null when the event was built without a CryptMethod and none was set later.
     */
    public CryptMethod getCryptMethod() {
        return cryptMethod;
    }

    public void setCryptMethod(CryptMethod cryptMethod) {
        this.cryptMethod = cryptMethod;
    }

    public enum CryptMethod{
        ENCRYPT,
        DECRYPT
    }
}
