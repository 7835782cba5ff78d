package com.valtevik.positron.core.actions;

/**
 * An exception that is used to mark an execution that was cancelled by the user.
 *
 */
public class OperationCancelledByUserException extends Exception {

  
  /**
   * Constructor
   */
  public OperationCancelledByUserException() {
    
  }
  
  /**
   * Constructor
   * 
   * @param message The message that may describe the cause of the failure.
   */
  public OperationCancelledByUserException(String message) {
    // The message describes the cancellation; the no-argument constructor leaves it null.
    super(message);
  }
}
