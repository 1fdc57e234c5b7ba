package com.selrinix.mapdownload.listener;

import com.selrinix.mapdownload.model.BasicAuthModel;

/**
 * Listener interface to fetch the basic auth model from the caller if the basic auth should be
 * set or not during the download manager call.
 */
public interface BasicAuthListener {
    /**
     * Returns the basic auth model if the basic auth is used by the download client.
     *
     * @return The basic auth model or null.
     */
    BasicAuthModel fetchBasichAuthModel();
}
