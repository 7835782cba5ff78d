package com.valtevik.positron.vertex.connector.auth;

/**
 * Thrown when an authentication token cannot be obtained.
 */
public class AuthRequestException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   * 
   * @param message The error message.
   * @param cause The cause.
   */
  public AuthRequestException(String message, Throwable cause) {
    super(message, cause);
  }
}
