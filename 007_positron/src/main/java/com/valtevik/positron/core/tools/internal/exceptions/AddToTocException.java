package com.valtevik.positron.core.tools.internal.exceptions;

/**
 * Exception thrown when there are issues adding items to the table of contents.
 *
 */
public class AddToTocException extends Exception {

  /**
   * Constructor with a message.
   * @param message The message.
   */
  public AddToTocException(String message) {
    // Only the message is kept; this constructor takes no cause.
    super(message);
  }
}
