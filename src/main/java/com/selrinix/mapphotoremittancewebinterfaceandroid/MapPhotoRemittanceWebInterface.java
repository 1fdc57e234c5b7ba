/*
 * Dispatches web-view bridge actions to the Gini photo remittance plugin singleton and reports
 * each outcome through the callback channel inherited from MapCoreWebViewHandler. exec stores the
 * bridge listener and then routes by action name. The two start actions hand off to the plugin and
 * report success at once. sendFeedback decodes a Base64 payload into a JSON object, flattens it
 * into a string map and forwards that map. Results for a null callback id are dropped.
 */
package com.selrinix.mapphotoremittancewebinterfaceandroid;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.selrinix.map.core.plugins.interfaces.MapEventListenerInterface;
import com.selrinix.mapphotoremittanceginiandroid.MapPhotoremittanceGiniPlugin;
import com.selrinix.mapphotoremittanceginiandroid.gini.GiniPresenter;
import com.selrinix.webview.web.MapCoreWebViewHandler;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web interface to the Gini photo remittance plugin.
 */
public class MapPhotoRemittanceWebInterface extends MapCoreWebViewHandler {
    private static final String LOG_TAG = MapPhotoRemittanceWebInterface.class.getSimpleName();

    /**
     * The switch in exec matches these action names case-sensitively.
     */
    private static final String ACTION_SEND_FEEDBACK = "sendFeedback";
    private static final String ACTION_START_FILE_UPLOAD_REMITTANCE = "startFileUploadRemittance";
    private static final String ACTION_START_PHOTO_REMITTANCE = "startPhotoRemittance";

    /**
     * Each code and message pair is passed to error(...) to build the payload sent back to the web
     * callback.
     */
    private static final String ERROR_DUE_TO_MISSING_DATA_CODE = "PHOTO0000";
    private static final String ERROR_DUE_TO_MISSING_DATA_MESSAGE = "Base64 encoded string is missing.";
    private static final String ERROR_DUE_TO_BAD_BASE_64_DECODING_CODE = "PHOTO0001";
    private static final String ERROR_DUE_TO_BAD_BASE_64_DECODING_MESSAGE = "Invalid encoded string.";

    @Override
    public void exec(Context context, String action, String callbackId, String content,
                     MapEventListenerInterface webViewJavascriptBridge) {
        // The bridge is stored on each call, before any action runs.
        setListener(webViewJavascriptBridge);

        switch(action){
            case ACTION_SEND_FEEDBACK:
                sendFeedback(context, callbackId, content);
                break;
            case ACTION_START_FILE_UPLOAD_REMITTANCE:
                startFileUploadRemittance(context, callbackId);
                break;
            case ACTION_START_PHOTO_REMITTANCE:
                startPhotoRemittance(context, callbackId);
                break;
            // Unknown actions fall through without sending any callback, so the web side gets no
            // reply.
            default:
        }
    }

    private void startFileUploadRemittance(Context context, String callbackId) {
        MapPhotoremittanceGiniPlugin.instance().startFileUploadRemittance(context);
        // Success is reported as soon as the plugin has been started, not when the remittance flow
        // finishes.
        handleCallbacks(callbackId, success());
    }

    private void sendFeedback(Context context, String callbackId, final String feedback) {
        Log.d(LOG_TAG, "Received feedback. base64:\"" + feedback + "\"");
        // A null payload is answered with PHOTO0000 and nothing is forwarded to the plugin.
        if (feedback == null) {
            this.handleCallbacks(callbackId, error(ERROR_DUE_TO_MISSING_DATA_CODE, ERROR_DUE_TO_MISSING_DATA_MESSAGE));
            return;
        }

        byte[] data;
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which is answered with
            // PHOTO0001.
            data = Base64.decode(feedback, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            this.handleCallbacks(callbackId, error(ERROR_DUE_TO_BAD_BASE_64_DECODING_CODE, ERROR_DUE_TO_BAD_BASE_64_DECODING_MESSAGE));
            return;
        }
        String json = new String(data, StandardCharsets.UTF_8);
        Log.d(LOG_TAG, "json:\"" + feedback + "\"");
        JSONObject jsonObject;
        try {
            // Decoded text that is not a JSON object gets the same PHOTO0001 code and message as
            // bad Base64, so the web side cannot tell the two cases apart.
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            this.handleCallbacks(callbackId, error(ERROR_DUE_TO_BAD_BASE_64_DECODING_CODE, ERROR_DUE_TO_BAD_BASE_64_DECODING_MESSAGE));
            return;
        }

        // Example: the decoded text {"rating":"5","count":3} yields {rating=5, count=null},
        // because getValue keeps only string values.
        Map<String, String> feedbackMap = toMap(jsonObject);

        MapPhotoremittanceGiniPlugin.instance().sendFeedback(context, feedbackMap);

        // Success is reported only after the map has been handed to the plugin.
        handleCallbacks(callbackId, success());
    }

    @Override
    public void handleCallbacks(String callbackId, String message) {
        // With a null callback id there is nothing to answer, so the result is dropped rather than
        // passed to the superclass.
        if (callbackId != null) {
            super.handleCallbacks(callbackId, message);
        }
    }

    private Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();

        // Every key comes from json.keys(), so each lookup in getValue finds its key, and no key
        // can repeat in the map.
        Iterator<String> keysItr = json.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            String value = getValue(json, key);

            map.put(key, value);
        }

        return map;
    }

    // Non-string values are mapped to null
    private String getValue(JSONObject json, String key) {
        try {
            // A JSON null is held as JSONObject.NULL, which is not a String, so it also ends up as
            // null through the ClassCastException.
            return (String) json.get(key);
        } catch (JSONException | ClassCastException e) {
            return null;
        }
    }

    private void startPhotoRemittance(Context context, String callbackId) {
        MapPhotoremittanceGiniPlugin.instance().startPhotoRemittance(context);
        handleCallbacks(callbackId, success());
    }

    /**
     * Passes the file intent on to the Gini plugin.
     */
    public void setFileIntent(Intent intent, FragmentActivity fragmentActivity) {
        // No callback is sent here; the intent and activity go straight to the plugin singleton.
        MapPhotoremittanceGiniPlugin.instance().setFileIntent(intent, fragmentActivity);
    }

    public void setGiniPresenter(GiniPresenter giniPresenter) {
        // The presenter is set on the plugin singleton rather than kept in this handler.
        MapPhotoremittanceGiniPlugin.instance().setGiniPresenter(giniPresenter);
    }

}
