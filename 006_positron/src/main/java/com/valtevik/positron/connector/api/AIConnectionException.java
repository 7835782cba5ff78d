/*
 * Checked exception for AI service failures: a non-empty error key is appended in parentheses to
 * the message and kept separately.
 */
package com.valtevik.positron.connector.api;

public class AIConnectionException extends Exception {

  private String errorCode;

  
  public AIConnectionException(String message, String errorKey, Exception parent) {
    super(errorKey != null && !errorKey.isEmpty() ? (message + " (" + errorKey + ")") : message, parent);
    errorCode = errorKey;
  }


  public String getErrorCode() {
    return errorCode;
  }
  
}
