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
   * @param action     the name of the action to execute
   * @param callbackId the callbackId created by the PluginManager
   * @param args       the arguments as JSON
   * @param mapEventListenerInterface the listener that receives the plugin's events
   */
  void exec(Context context, String action, String callbackId, String args, final MapEventListenerInterface mapEventListenerInterface);

  /**
   * specifies the method to handle callbacks sent to this plugin by the JS layer in
   * call{your_plugin_name}.js -> PluginManager
   *
   * @param callbackId uniquely assigned by javascript > PluginManager
   * @param callbackDataString string in Json Format
   */
  void handleCallbacks(final String callbackId, final String callbackDataString);

}
