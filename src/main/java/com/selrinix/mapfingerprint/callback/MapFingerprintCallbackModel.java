package com.selrinix.mapfingerprint.callback;

import android.app.Activity;

import java.io.Serializable;

/**
 * What one fingerprint request carries from the web interface through the prompt to its answer
 * (put into Intent extras, so Serializable; the dialog activity is not).
 */
public class MapFingerprintCallbackModel implements Serializable {

    public enum FINGERPRINT_TYPE {
        ENCRYPT,
        DECRYPT,
        MESSAGE
    }

    private String callbackId;
    /** Persistence key of the ciphertext; its IV is kept under MAP_IV_ plus this key. */
    private String key;
    private String textToEncryptOrDecryptAsBase64;
    private boolean error;
    /** Base64 ciphertext (ENCRYPT) or Base64 plain data (DECRYPT). */
    private String result;
    private FINGERPRINT_TYPE fingerprintType;
    private transient Activity dialogActivity;

    public String getCallbackId() { return callbackId; }
    public void setCallbackId(String callbackId) { this.callbackId = callbackId; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getTextToEncryptOrDecryptAsBase64() { return textToEncryptOrDecryptAsBase64; }
    public void setTextToEncryptOrDecryptAsBase64(String text) { this.textToEncryptOrDecryptAsBase64 = text; }
    public boolean isError() { return error; }
    public void setError(boolean error) { this.error = error; }
    public String getResult() { return result; }
    public void setResult(String result) { this.result = result; }
    public FINGERPRINT_TYPE getFingerprintType() { return fingerprintType; }
    public void setFingerprintType(FINGERPRINT_TYPE fingerprintType) { this.fingerprintType = fingerprintType; }
    public Activity getDialogActivity() { return dialogActivity; }
    public void setDialogActivity(Activity dialogActivity) { this.dialogActivity = dialogActivity; }
}
