package com.valtevik.positron.core.tools.internal.exceptions;

/**
 * Exception thrown when the ditamap context cannot be computed.
 *
 */
public class CannotComputeDitamapContextException extends Exception {

  /**
   * Constructor.
   * 
   * @param message The message.
   */
  public CannotComputeDitamapContextException(String message) {
    // Only the message is kept; this constructor takes no cause.
    super(message);
  }
}
