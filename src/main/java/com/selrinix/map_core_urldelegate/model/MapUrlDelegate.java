/*
 * Holds one url delegate rule as parsed by Gson from the urlDelegate configuration JSON;
 * MapCoreUrlDelegatePlugin.delegate tests each rule's url against an incoming url, then acts on
 * the handler, reading the native plugin fields only for NATIVE.
 */
package com.selrinix.map_core_urldelegate.model;

import com.google.gson.JsonObject;

public class MapUrlDelegate {

    protected String url;
    protected Handler handler;
    protected boolean containsUrl = false;
    protected String nativePluginName;
    protected String nativePluginAction;
    /**
     * Passed to the plugin registry as a string, with null sent as {}.
     */
    protected JsonObject nativePluginJsonArgs;

    public enum Handler {
        BROWSER,
        NATIVE,
        WEBVIEW
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public boolean isContainsUrl() {
        return containsUrl;
    }

    public void setContainsUrl(boolean containsUrl) {
        this.containsUrl = containsUrl;
    }

    public String getNativePluginName() {
        return nativePluginName;
    }

    public void setNativePluginName(String nativePluginName) {
        this.nativePluginName = nativePluginName;
    }

    public String getNativePluginAction() {
        return nativePluginAction;
    }

    public void setNativePluginAction(String nativePluginAction) {
        this.nativePluginAction = nativePluginAction;
    }

    public JsonObject getNativePluginJsonArgs() {
        return nativePluginJsonArgs;
    }

    public void setNativePluginJsonArgs(JsonObject nativePluginJsonArgs) {
        this.nativePluginJsonArgs = nativePluginJsonArgs;
    }
}
