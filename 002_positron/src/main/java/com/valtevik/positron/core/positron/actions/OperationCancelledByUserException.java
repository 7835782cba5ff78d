package com.valtevik.positron.core.positron.actions;

/**
 * The operation was cancelled by the user.
 */
public class OperationCancelledByUserException extends Exception {

  /**
   * Constructor.
   */
  public OperationCancelledByUserException() {
    super();
  }
  
  /**
   * Constructor.
   * 
   * @param message Exception message.
   */
  public OperationCancelledByUserException(String message) {
    // Thrown, for example, when the create-document prompt dialog returns null or empty text.
    super(message);
  }

}
