/*
 * Handles the print bridge action. It looks up the app's global web view plugin and prints that
 * plugin's WebView through MapPrintPlugin. exec matches the action name case-insensitively and
 * never sends a callback.
 */
package com.selrinix.mapprintweb;

import android.content.Context;

import com.selrinix.map.core.plugins.interfaces.MapEventListenerInterface;
import com.selrinix.map.core.plugins.registry.MapCorePluginRegistry;
import com.selrinix.mapprint.MapPrintPlugin;
import com.selrinix.webview.MapCoreWebViewPlugin;
import com.selrinix.webview.web.MapCoreWebViewHandler;

public class MapPrintWebinterface extends MapCoreWebViewHandler {

    private static final String ACTION_OPEN_PRINT = "print";

    private void print() {
        // A MapCoreWebViewPlugin must be registered under CLX_MAP_GLOBAL_NAME, and the page
        // printed is that plugin's WebView, not one tied to the calling context.
        MapCoreWebViewPlugin webViewPlugin = (MapCoreWebViewPlugin) MapCorePluginRegistry.instance()
                .lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME);
        MapPrintPlugin.getInstance().printWebView(webViewPlugin.getWebView());
    }

    @Override
    public void exec(Context context, final String action, final String callbackId, final String content, final MapEventListenerInterface webViewJavascriptBridge) {
        setListener(webViewJavascriptBridge);

        if (action.equalsIgnoreCase(ACTION_OPEN_PRINT)) {
            print();
        }
    }
}
