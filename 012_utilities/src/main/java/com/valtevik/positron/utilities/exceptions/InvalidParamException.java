package com.valtevik.positron.utilities.exceptions;

/**
 * Thrown when a service is unable to process a request because the provided parameters are not valid or supported
 * 
 */
public class InvalidParamException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * This exception is checked, so getNoOfCredits callers must handle an unsupported model.
   */
  public InvalidParamException (String message) {
    super(message);
  }
  
}
