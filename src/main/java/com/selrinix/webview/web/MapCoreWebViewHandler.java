package com.selrinix.webview.web;

import android.util.Base64;

import com.selrinix.map.core.plugins.interfaces.MapEventInterface;
import com.selrinix.map.core.plugins.interfaces.MapEventListenerInterface;
import com.selrinix.map.core.plugins.interfaces.MapJavascriptInterface;
import com.selrinix.webview.web.events.MapCoreWebViewEventObj;

import java.nio.charset.StandardCharsets;

/**
 * Handles interaction between the web viewing activity and the web view. This class should be extended so as to be
 * used as the javascript interface.
 */
public abstract class MapCoreWebViewHandler extends MapCoreWebViewJsonHandler implements MapEventInterface, MapJavascriptInterface {
    private static final String LOG_TAG = MapCoreWebViewHandler.class.getSimpleName();
    private MapEventListenerInterface mapEventListenerInterface;

    @Override
    public void handleCallbacks(String calback, String jsonReturnArgs) {
        try {
            MapCoreWebViewEventObj event = new MapCoreWebViewEventObj();
            event.setCallback(calback);
            event.setJsonReturnArgs(Base64.encodeToString(jsonReturnArgs.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            mapEventListenerInterface.onEvent(event);
        } catch (Exception e) {
            // failures are ignored
        }
    }

    @Override
    public void setListener(MapEventListenerInterface listener) {
        this.mapEventListenerInterface = listener;
    }
}
