package com.selrinix.map.core.plugins.interfaces;

/**
 * API Step 3, optional:
 * a listener that can transmit events to the JSMA
 * <b>NOTE:</b> This interface is optional.
 */
public interface MapEventListenerInterface {

  /**
   * Called once for each event that the plugin passes on to the JSMA.
   */
  void onEvent(MapEventBeanInterface eventBean);

}
