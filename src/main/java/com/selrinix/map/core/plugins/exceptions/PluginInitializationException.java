package com.selrinix.map.core.plugins.exceptions;

/**
 * API Step 2:
 * Runtime Exception that is thrown when a plugin could not be initialized
 */
public class PluginInitializationException extends RuntimeException {

}
