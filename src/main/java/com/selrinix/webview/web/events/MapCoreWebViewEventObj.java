package com.selrinix.webview.web.events;

import com.selrinix.map.core.plugins.interfaces.MapEventBeanInterface;

/**
 * The answer of a plugin on its way to the page: the callback id and the Base64 encoded JSON.
 */
public class MapCoreWebViewEventObj implements MapEventBeanInterface {

  private String callback;

  private String jsonReturnArgs;

  @Override public void setCallback(final String event_name) {
    callback = event_name;
  }

  @Override public String getCallback() {
    return callback;
  }

  public void setJsonReturnArgs(final String jsonReturnArgs) {
    this.jsonReturnArgs = jsonReturnArgs;
  }

  public String getJsonReturnArgs() {
    return jsonReturnArgs;
  }
}
