package com.valtevik.positron.core.actions;

/**
 * Operation cancelled by user exception.
 */
public class OperationCancelledByUserException extends Exception {

  /**
   * Default constructor  
   */
  public OperationCancelledByUserException() {
    super();
  }

  /**
   * Constructor
   * 
   * @param message The exception message.
   */
  public OperationCancelledByUserException(String message) {
    // The no-argument constructor leaves the message null.
    super(message);
  }
}
