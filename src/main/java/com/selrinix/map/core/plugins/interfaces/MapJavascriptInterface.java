package com.selrinix.map.core.plugins.interfaces;

import android.content.Context;

/**
 * API Step 3:
 * A plugin must implement this interface when using JSBinaryBridge to
 * establish the communication between Java application and JavaScript layer.
 */
public interface MapJavascriptInterface {

  /**
   * Call the JSBinaryBridge
   *
   * @param callbackId the callbackId created by the PluginManager
   * @param service    the name of the plugin
   * @param action     the name of the action to execute
   * @param mapEventListenerInterface the listener that receives the plugin's events
   */
  void exec(Context context, String callbackId, String service, String action, final MapEventListenerInterface mapEventListenerInterface);

  /**
   * specifies the method to handle callbacks sent to this plugin by the JS layer in
   * call{your_plugin_name}.js -> PluginManager
   *
   * @param callbackId uniquely assigned by javascript > PluginManager
   * @param callbackDataString string in Json Format
   */
  void handleCallbacks(final String callbackId, final String callbackDataString);

}
