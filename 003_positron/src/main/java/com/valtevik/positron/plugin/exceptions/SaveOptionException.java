package com.valtevik.positron.plugin.exceptions;

/**
 * Runtime exception thrown if an option could not be saved properly.
 */
public class SaveOptionException extends RuntimeException {
  /**
   * Constructor.
   * 
   * @param message The error message.
   */
  public SaveOptionException(String message) {
    // Unchecked, so callers need not declare it.
    super(message);
  }
}
