package com.selrinix.webview.web;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.selrinix.map.core.plugins.exceptions.PluginNotFoundException;
import com.selrinix.map.core.plugins.interfaces.MapEventListenerInterface;
import com.selrinix.map.core.plugins.registry.MapCorePluginRegistry;

import org.apache.commons.lang3.StringUtils;

public class MapCoreJavascriptCallbackHandler {

    Context context;
    MapEventListenerInterface listener;

    /**
     * Injected into the JavaScript to call the functions that execute plugins with arguments
     *
     * @param listener the listener to respond to javascript
     */
    public MapCoreJavascriptCallbackHandler(Context context, MapEventListenerInterface listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * executes the plugin. This is coming from the webpage javascript.
     *
     * @param pluginName the name of the plugin
     * @param action     the action
     * @param callback   the unique callback id used by webview client to return to the correct javascript function.
     * @param arguments  the arguments
     */
    @JavascriptInterface
    public void exec(String pluginName, String action, String callback, String arguments) {
        if (StringUtils.isNotBlank(pluginName)) {
            try {
                MapCorePluginRegistry.instance().callPlugin(pluginName, action, callback, arguments, listener);
            } catch (PluginNotFoundException exception) {
                // unknown plugins are ignored
            }
        }
    }
}
