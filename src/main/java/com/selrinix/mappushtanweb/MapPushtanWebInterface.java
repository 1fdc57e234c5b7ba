/*
 * Serves the push bridge action. It reads an orderId from the JSON content, sets up the push TAN
 * bridge with a TanHandler, and later answers the web callback with the TAN. Parsing failures and
 * package lookup failures are answered at once with fixed JSON error strings. Otherwise the reply
 * arrives only when TanHandler receives its message.
 */
package com.selrinix.mappushtanweb;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.selrinix.map.core.plugins.interfaces.MapEventListenerInterface;
import com.selrinix.mappushtan.MapPushtanPlugin;
import com.selrinix.webview.web.MapCoreWebViewHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class MapPushtanWebInterface extends MapCoreWebViewHandler {


    private void push(Context context, String content, String callbackId) {
        try {
            // Content that is not a JSON object, or that has no orderId, makes the parser throw
            // JSONException, which is answered with {"error": "JSONException"}.
            JSONObject contentJson = new JSONObject(content);
            final String orderId = contentJson.getString("orderId");
            MapPushtanPlugin pushtanPlugin = new MapPushtanPlugin(context);
            // The TanHandler is created on the calling thread, so that thread needs a Looper. It
            // keeps this interface and the callback id until the TAN message arrives.
            TanHandler handler = new TanHandler(callbackId, this);
            pushtanPlugin.createBridge(orderId, handler);
        } catch (JSONException e) {
            handleCallbacks(callbackId, "{\"error\": \"JSONException\"}");
        } catch (PackageManager.NameNotFoundException e) {
            handleCallbacks(callbackId, "{\"error\": \"Package Manager Exception\"}");
        }
    }

    @Override
    public void exec(Context context, final String action, final String callbackId, final String content, final MapEventListenerInterface webViewJavascriptBridge) {
        setListener(webViewJavascriptBridge);
        // Only "push" is handled, in any letter case; other actions get no reply.
        if (action.equalsIgnoreCase("push")) {
            this.push(context, content, callbackId);
        }
    }

    private static class TanHandler extends Handler {

        private final String callbackId;
        private final MapPushtanWebInterface pushtanWebInterface;

        TanHandler(String callbackId, MapPushtanWebInterface pushtanWebInterface) {
            this.pushtanWebInterface = pushtanWebInterface;
            this.callbackId = callbackId;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final JSONObject tanJson;
            try {
                tanJson = new JSONObject();
                final Bundle bundle = msg.getData();
                // If the bundle has no TAN, put with a null value removes the key and the reply is
                // {}; a TAN of 123456 gives {"tan":"123456"}.
                tanJson.put("tan", bundle.getString("tan"));
                pushtanWebInterface.handleCallbacks(callbackId, tanJson.toString());

            } catch (JSONException jsonException) {
                pushtanWebInterface.handleCallbacks(callbackId, "{\"error\": \"JSONException\"}");
            }
        }
    }
}
