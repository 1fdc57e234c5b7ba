package com.selrinix.map.core.plugins.interfaces;

/**
 * API Step 5:
 * Default event interface that MUST be transmitted from the -Plugin Interface (plugins definition 4)
 * to the JSMA
 */
public interface MapEventBeanInterface {

  /**
   * define a name for the event that indicates the callback
   */
  void setCallback(String event_name);

  /**
   * get the name of this event that indicates the callback
   *
   * @return name of the event
   */
  String getCallback();

}
