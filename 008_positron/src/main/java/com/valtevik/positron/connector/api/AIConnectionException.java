package com.valtevik.positron.connector.api;

/**
 * Thrown when the connection to the AI service fails.
 *
 */
public class AIConnectionException extends Exception {

  private String errorCode;

  /**
   * Constructor with the error message and an error code.
   * The error code, when present, is appended to the message.
   * 
   * @param message The human readable message.
   * @param errorCode The code identify a message, may be <code>null</code>.
   * @param cause The exception that caused this.
   */
  public AIConnectionException(String message, String errorCode, Exception cause) {
    // A null or empty code leaves the message as is; otherwise message "Timeout" with code "E1"
    // becomes "Timeout (E1)".
    super(errorCode == null || errorCode.isEmpty() ? message : message + " (" + errorCode + ")", cause);
    this.errorCode = errorCode;
  }
  
  /**
   * @return The error code.
   */
  public String getErrorCode() {
    // May be null or empty.
    return errorCode;
  }
}
