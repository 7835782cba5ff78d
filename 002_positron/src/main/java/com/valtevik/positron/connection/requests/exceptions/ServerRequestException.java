/*
 * Holds a failure from a server request, plus a flag marking it as blocking; the flag is false
 * unless set through the message-and-flag constructor.
 */
package com.valtevik.positron.connection.requests.exceptions;

public class ServerRequestException extends Exception {

  /**
   * Set once at construction and only read through isBlockerError().
   */
  private final boolean isBlockerError;

  public ServerRequestException(String message, Throwable cause) {
    super(message, cause);
    this.isBlockerError = false;
  }
  
  public ServerRequestException(String message) {
    super(message);
    this.isBlockerError = false;
  }

  public ServerRequestException(String message, boolean isBlockerError) {
    super(message);
    this.isBlockerError = isBlockerError;
  }
  
  public boolean isBlockerError() {
    return isBlockerError;
  }

}
