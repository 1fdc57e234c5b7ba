package com.selrinix.map.core.plugins.exceptions;

/**
 * API Step 3:
 * Runtime Exception that is thrown when a plugin is called but not loaded in the application
 */
public class PluginNotFoundException extends RuntimeException {

  /**
   * Constructor with explicit error message.
   *
   * @param errorMessage the error message
   */
  public PluginNotFoundException(String errorMessage) {
    // Used when a plugin name or singleton is missing from the registry.
    super(errorMessage);
  }

  /**
   * Constructor with explicit error message and cause.
   *
   * @param errorMessage the error message
   * @param cause        the cause
   */
  public PluginNotFoundException(String errorMessage, Throwable cause) {
    // The original stack trace is kept as the cause.
    super(errorMessage, cause);
  }

  /**
   * Constructor with cause.
   *
   * @param cause the cause
   */
  public PluginNotFoundException(Throwable cause) {
    // The message becomes the cause's toString().
    super(cause);
  }

}
