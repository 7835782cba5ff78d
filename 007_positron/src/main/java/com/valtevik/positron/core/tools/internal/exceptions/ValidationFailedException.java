package com.valtevik.positron.core.tools.internal.exceptions;

/**
 * Exception thrown when validation fails.
 *
 */
public class ValidationFailedException extends Exception {

  /**
   * Constructor.
   * 
   * @param message The message.
   */
  public ValidationFailedException(String message) {
    // Only the message is kept; this constructor takes no cause.
    super(message);
  }
}
