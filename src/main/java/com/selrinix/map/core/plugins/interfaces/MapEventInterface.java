package com.selrinix.map.core.plugins.interfaces;

/**
 * API Step 3, optional:
 * Implements this interface to be able to listen for map events.
 * <b>NOTE:</b> This interface is optional.
 */
public interface MapEventInterface {

  /**
   * Set a listener that can transmit events to the JSMA
   *
   * @param eventListenerInterface a listener interface to be able to send incoming events/data
   */
  void setListener(final MapEventListenerInterface eventListenerInterface);
}
